/*
 * Serializable record of one operation on an order: op, client UUID, order id and creation time
 * are required, and the other fields are optional.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, so decoding succeeds when their keys are absent.
 */
@Serializable
data class OoOpPush(
    val op: String,
    @SerialName("client_uuid") val clientUuid: String,
    @SerialName("order_id") val orderId: Long,
    @SerialName("created_at") val createdAt: String,
    val target: String? = null,
    val method: String? = null,
    val paid: Double? = null,
    @SerialName("unique_code") val uniqueCode: Int? = null,
    @SerialName("proof_image") val proofImage: String? = null,
    @SerialName("coupon_id") val couponId: Long? = null,
    @SerialName("coupon_code") val couponCode: String? = null,
    @SerialName("coupon_discount") val couponDiscount: Double? = null
)
