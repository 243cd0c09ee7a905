/*
 * Holds one line item decoded from JSON, with snake_case keys mapped to Kotlin properties.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the payload still decode.
 */
@Serializable
data class PoItemDto(
    @SerialName("product_id") val productId: Long = 0,
    @SerialName("variant_id") val variantId: Long? = null,
    @SerialName("product_name") val productName: String = "",
    @SerialName("variant_name") val variantName: String = "",
    val price: Double = 0.0,
    val qty: Int = 0,
    val subtotal: Double = 0.0,
)
