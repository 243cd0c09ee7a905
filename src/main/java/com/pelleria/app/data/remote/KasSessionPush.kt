/*
 * Defines a kotlinx-serialization payload that maps snake_case JSON keys onto Kotlin properties,
 * carrying a session's opening data, optional closing data and its nested KasEntryPush entries.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of input JSON, and by default Json also leaves default
 * values out of the output unless encodeDefaults is enabled.
 */
@Serializable
data class KasSessionPush(
    @SerialName("client_uuid")     val clientUuid: String,
    @SerialName("user_id")         val userId: Long,
    @SerialName("opened_at")       val openedAt: String,
    @SerialName("opening_balance") val openingBalance: Double,
    @SerialName("opening_notes")   val openingNotes: String = "",
    val status: String,
    @SerialName("closed_at")       val closedAt: String? = null,
    @SerialName("closing_balance") val closingBalance: Double? = null,
    @SerialName("closing_notes")   val closingNotes: String? = null,
    @SerialName("summary_json")    val summaryJson: String? = null,
    @SerialName("opened_by")       val openedBy: String? = null,
    @SerialName("closed_by")       val closedBy: String? = null,
    val entries: List<KasEntryPush> = emptyList()
)
