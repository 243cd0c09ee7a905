/*
 * Maps one product record and its nested variants to and from JSON through kotlinx.serialization.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other key may be missing and then takes its default, so the JSON {"id":
 * 5} decodes to an empty name, zero price and stock, and no variants. SerialName maps the
 * snake-case keys onto these properties.
 */
@Serializable
data class ProductDto(
    val id: Long,
    val name: String = "",
    val price: Double = 0.0,
    val stock: Double = 0.0,
    val emoji: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("full_image_url") val fullImageUrl: String? = null,
    val unit: String? = null,
    val barcode: String? = null,
    @SerialName("min_stock") val minStock: Double = 0.0,
    @SerialName("category_id") val categoryId: Long? = null,
    @SerialName("has_variants") val hasVariants: Boolean = false,
    @SerialName("is_bundle") val isBundle: Boolean = false,
    val variants: List<VariantDto> = emptyList()
)
