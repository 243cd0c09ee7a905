/*
 * Serializable record mapping invoice_no to invoiceNo; every field has a default, so any key may
 * be missing from the input.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReturStatusRetur(
    @SerialName("invoice_no") val invoiceNo: String = "",
    val total: Double = 0.0,
    val at: String = "",
    val method: String = "",
    val by: String = ""
)
