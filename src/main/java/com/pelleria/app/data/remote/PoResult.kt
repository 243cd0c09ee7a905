package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Hasil operasi PO: `{client_uuid, op, status, ...}`. */
@Serializable
data class PoResult(
    @SerialName("client_uuid") val clientUuid: String = "",
    val op: String = "",
    val status: String = "error",
    @SerialName("po_id") val poId: Long? = null,
    @SerialName("po_no") val poNo: String? = null,
    @SerialName("invoice_no") val invoiceNo: String? = null,
    @SerialName("po_status") val poStatus: String? = null,
    val total: Double = 0.0,
    @SerialName("dp_paid") val dpPaid: Double = 0.0,
    val remaining: Double = 0.0,
    val change: Double = 0.0,
    val warnings: List<String> = emptyList(),
    val code: String = "",
    val message: String = "",
)
