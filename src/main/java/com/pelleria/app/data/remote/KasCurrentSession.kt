package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Sesi kas yang sedang terbuka. */
@Serializable
data class KasCurrentSession(
    @SerialName("client_uuid") val clientUuid: String,
    @SerialName("server_id") val serverId: Long = 0,
    @SerialName("opened_at") val openedAt: String = "",
    @SerialName("opening_balance") val openingBalance: Double = 0.0,
    @SerialName("opening_notes") val openingNotes: String = "",
    @SerialName("opened_by_id") val openedById: Long = 0,
    @SerialName("opened_by_name") val openedByName: String = "",
)
