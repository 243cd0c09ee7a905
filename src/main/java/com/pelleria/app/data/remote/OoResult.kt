/*
 * Models one operation's result as decoded by kotlinx.serialization, mapping snake_case JSON keys
 * to camelCase properties through @SerialName.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys still decode; a payload without "status" gets
 * "error", and the order fields stay null.
 */
@Serializable
data class OoResult(
    @SerialName("client_uuid") val clientUuid: String = "",
    val op: String = "",
    val status: String = "error",
    @SerialName("order_id") val orderId: Long? = null,
    @SerialName("order_no") val orderNo: String? = null,
    @SerialName("invoice_no") val invoiceNo: String? = null,
    @SerialName("order_status") val orderStatus: String? = null,
    val total: Double = 0.0,
    val change: Double = 0.0,
    val warnings: List<String> = emptyList(),
    val code: String = "",
    val message: String = ""
)
