/*
 * Serializable item mapped from the product_id and variant_id keys; a missing variant decodes as
 * null and a missing qty as zero.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReturStatusItem(
    @SerialName("product_id") val productId: Long,
    @SerialName("variant_id") val variantId: Long? = null,
    val qty: Int = 0
)
