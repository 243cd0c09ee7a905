/*
 * Holds a decoded catalog payload; since every field has a default, kotlinx.serialization accepts
 * JSON that lacks any key.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing changed flag decodes as true, and the JSON key generated_at fills generatedAt.
 */
@Serializable
data class CatalogData(
    val changed: Boolean = true,
    val hash: String = "",
    @SerialName("generated_at") val generatedAt: String = "",
    val settings: StoreSettings? = null,
    val features: Features? = null,
    val categories: List<CategoryDto> = emptyList(),
    val products: List<ProductDto> = emptyList(),
    val bundles: Map<String, List<BundleGroupDto>> = emptyMap(),
    val coupons: List<CouponDto> = emptyList(),
)
