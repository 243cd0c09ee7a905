/*
 * Serializable payload that maps snake_case JSON keys onto Kotlin properties; the defaults
 * describe an open record with no closing details.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when keys are missing; the closing
 * fields stay null until they are supplied.
 */
@Serializable
data class KasRequested(
    @SerialName("client_uuid") val clientUuid: String = "",
    val status: String = "open",
    @SerialName("closed_at") val closedAt: String? = null,
    @SerialName("closing_balance") val closingBalance: Double? = null,
    @SerialName("closing_notes") val closingNotes: String? = null
)
