/*
 * Carries one item's product, optional variant, quantity and price for encoding.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only variantId may be omitted; the other fields are required.
 */
@Serializable
data class PoItemPush(
    @SerialName("product_id") val productId: Long,
    @SerialName("variant_id") val variantId: Long? = null,
    val qty: Int,
    val price: Double,
)
