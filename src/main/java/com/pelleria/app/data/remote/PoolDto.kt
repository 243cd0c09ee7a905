/*
 * Holds one pool entry decoded from JSON, where only product_id is required.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to defaults: a null variant id and emoji, and empty names.
 */
@Serializable
data class PoolDto(
    @SerialName("product_id") val productId: Long,
    @SerialName("variant_id") val variantId: Long? = null,
    @SerialName("product_name") val productName: String = "",
    @SerialName("variant_name") val variantName: String = "",
    val emoji: String? = null,
)
