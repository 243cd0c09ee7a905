/*
 * Holds one server record decoded with kotlinx.serialization, where each @SerialName ties a Kotlin
 * property to its snake_case JSON key and each nested entry under items decodes as a PoItemDto.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so decoding a JSON object that lacks those keys still
 * succeeds with the default (for example status "pending" or amounts 0.0), while a missing id
 * makes decoding fail.
 */
@Serializable
data class PoServerDto(
    val id: Long,
    @SerialName("po_no") val poNo: String = "",
    @SerialName("invoice_no") val invoiceNo: String = "",
    @SerialName("client_uuid") val clientUuid: String = "",
    val status: String = "pending",
    val subtotal: Double = 0.0,
    val discount: Double = 0.0,
    @SerialName("coupon_code") val couponCode: String = "",
    val total: Double = 0.0,
    @SerialName("dp_amount") val dpAmount: Double = 0.0,
    @SerialName("dp_paid") val dpPaid: Double = 0.0,
    val remaining: Double = 0.0,
    @SerialName("paid_total") val paidTotal: Double = 0.0,
    @SerialName("dp_method") val dpMethod: String = "cash",
    @SerialName("final_method") val finalMethod: String = "",
    @SerialName("pickup_date") val pickupDate: String = "",
    @SerialName("customer_name") val customerName: String = "",
    @SerialName("customer_phone") val customerPhone: String = "",
    val notes: String = "",
    @SerialName("kasir_name") val kasirName: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
    @SerialName("picked_up_at") val pickedUpAt: String = "",
    @SerialName("pickup_proof") val pickupProof: String = "",
    @SerialName("stock_deducted") val stockDeducted: Boolean = false,
    val items: List<PoItemDto> = emptyList(),
)
