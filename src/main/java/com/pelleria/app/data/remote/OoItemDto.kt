/*
 * Holds one item decoded from JSON (product, optional variant, quantity, price and subtotal),
 * mapping snake_case keys such as product_id onto camelCase properties.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing a key still decodes, using 0, null or an
 * empty string for that field.
 */
@Serializable
data class OoItemDto(
    @SerialName("product_id") val productId: Long = 0,
    @SerialName("variant_id") val variantId: Long? = null,
    val name: String = "",
    @SerialName("variant_name") val variantName: String = "",
    val qty: Int = 0,
    val price: Double = 0.0,
    val subtotal: Double = 0.0,
)
