/*
 * Describes the JSON shape of one transaction record, with its line items carried as a nested
 * list; kotlinx.serialization maps the camelCase properties to snake_case keys.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PushTrx(
    @SerialName("client_uuid")     val clientUuid: String,
    @SerialName("invoice_no")      val invoiceNo: String,
    @SerialName("created_at")      val createdAt: String,
                                   val method: String,
                                   val paid: Double,
                                   val discount: Double = 0.0,
    @SerialName("unique_code")     val uniqueCode: Int = 0,
                                   val notes: String = "",
    @SerialName("coupon_id")       val couponId: Long = 0,
    @SerialName("coupon_code")     val couponCode: String = "",
    @SerialName("coupon_discount") val couponDiscount: Double = 0.0,
    @SerialName("customer_name")   val customerName: String = "",
    @SerialName("customer_phone")  val customerPhone: String = "",
    @SerialName("proof_image")     val proofImage: String? = null,
                                   val items: List<PushItem>,
)
