package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing fields fall through as empty strings.
 */
@Serializable
data class TransferInfo(
    @SerialName("bank_name") val bankName: String = "",
    @SerialName("account_number") val accountNumber: String = "",
    @SerialName("account_name") val accountName: String = "",
    val notes: String = ""
)
