/*
 * Carries one purchase-order operation as a flat serializable record: op, clientUuid and createdAt
 * are always required, and every other field is optional with a null default.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PoOpPush(
    val op: String,
    @SerialName("client_uuid") val clientUuid: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("po_no") val poNo: String? = null,
    @SerialName("invoice_no") val invoiceNo: String? = null,
    @SerialName("customer_name") val customerName: String? = null,
    @SerialName("customer_phone") val customerPhone: String? = null,
    @SerialName("pickup_date") val pickupDate: String? = null,
    val notes: String? = null,
    @SerialName("dp_amount") val dpAmount: Double? = null,
    @SerialName("dp_paid") val dpPaid: Double? = null,
    @SerialName("dp_method") val dpMethod: String? = null,
    val items: List<PoItemPush>? = null,
    @SerialName("po_uuid") val poUuid: String? = null,
    @SerialName("po_id") val poId: Long? = null,
    val method: String? = null,
    val paid: Double? = null,
    @SerialName("unique_code") val uniqueCode: Int? = null,
    @SerialName("proof_image") val proofImage: String? = null,
    @SerialName("coupon_id") val couponId: Long? = null,
    @SerialName("coupon_code") val couponCode: String? = null,
    @SerialName("coupon_discount") val couponDiscount: Double? = null
)
