package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Server copy of an online order, decoded from snake_case JSON keys. Only id is required.
 */
@Serializable
data class OoServerDto(
    val id: Long,
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("customer_name") val customerName: String = "",
    @SerialName("customer_phone") val customerPhone: String = "",
    @SerialName("customer_note") val customerNote: String = "",
    @SerialName("payment_method") val paymentMethod: String? = null,
    val subtotal: Double = 0.0,
    val discount: Double = 0.0,
    val total: Double = 0.0,
    val status: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
    val items: List<OoItemDto> = emptyList(),
)
