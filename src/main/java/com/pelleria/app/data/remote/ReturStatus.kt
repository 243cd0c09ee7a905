/*
 * Holds one invoice's return summary decoded from JSON; only invoice_no is required, and absent
 * keys decode as zero or empty.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReturStatus(
    @SerialName("invoice_no") val invoiceNo: String,
    @SerialName("returned_total") val returnedTotal: Double = 0.0,
    val returs: List<ReturStatusRetur> = emptyList(),
    val items: List<ReturStatusItem> = emptyList(),
)
