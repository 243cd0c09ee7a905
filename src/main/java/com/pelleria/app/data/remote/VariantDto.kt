/*
 * Holds one product variant decoded from JSON, with the image_url key read into imageUrl.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present; any other missing key takes its default, so an absent price reads as
 * 0.0.
 */
@Serializable
data class VariantDto(
    val id: Long,
    val name: String = "",
    val price: Double = 0.0,
    val stock: Double = 0.0,
    val barcode: String? = null,
    @SerialName("image_url") val imageUrl: String? = null
)
