/*
 * Describes a serializable return record with its line items, mapping the multi-word fields to
 * snake_case JSON keys.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only reason has a default, so JSON lacking it still decodes; every other field is required.
 */
@Serializable
data class ReturPush(
    @SerialName("client_uuid") val clientUuid: String,
    @SerialName("ref_uuid") val refUuid: String,
    @SerialName("ref_invoice") val refInvoice: String,
    @SerialName("invoice_no") val invoiceNo: String,
    @SerialName("created_at") val createdAt: String,
    val reason: String = "",
    val items: List<ReturItemPush>,
)
