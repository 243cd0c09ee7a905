/*
 * Models a JSON reply decoded by kotlinx.serialization, mapping snake_case keys to camelCase
 * properties.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys are optional; a reply lacking status reads as
 * "error".
 */
@Serializable
data class PushResult(
    @SerialName("client_uuid") val clientUuid: String = "",
    val status: String = "error",
    @SerialName("invoice_no") val invoiceNo: String? = null,
    @SerialName("trx_id") val trxId: Long? = null,
    val warnings: List<String> = emptyList(),
    val code: String = "",
    val message: String = ""
)
