package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Hasil ringkasan submit stok-opname. */
@Serializable
data class OpnameResult(
    @SerialName("client_uuid") val clientUuid: String = "",
    val status: String = "error",
    val applied: Int = 0,              // jumlah item yang diterapkan
    val items: List<OpnameItemResult> = emptyList(),
    val warnings: List<String> = emptyList(),
    val code: String = "",
    val message: String = "",
)
