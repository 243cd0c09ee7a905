package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── DTO sederhana untuk mapping ke payload wire remote ────────────────────────

@Serializable
data class KasEntryPush(
    @SerialName("client_uuid") val clientUuid: String,
    val type: String,
    val amount: Double,
    val category: String,
    val notes: String = "",
    @SerialName("created_at") val createdAt: String,
)
