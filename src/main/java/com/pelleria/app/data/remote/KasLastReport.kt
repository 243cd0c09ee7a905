package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Laporan kas terakhir: saldo buka/tutup, waktu, petugas, dan ringkasan dalam JSON.
 */
@Serializable
data class KasLastReport(
    @SerialName("client_uuid") val clientUuid: String,
    @SerialName("opened_at") val openedAt: String = "",
    @SerialName("closed_at") val closedAt: String = "",
    @SerialName("opening_balance") val openingBalance: Double = 0.0,
    @SerialName("closing_balance") val closingBalance: Double = 0.0,
    @SerialName("closing_notes") val closingNotes: String = "",
    @SerialName("opened_by") val openedBy: String = "",
    @SerialName("closed_by") val closedBy: String = "",
    @SerialName("summary_json") val summaryJson: String = "",
)
