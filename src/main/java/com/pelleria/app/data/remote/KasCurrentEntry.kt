/*
 * Serializable record for a remote entry, mapping snake_case JSON keys client_uuid and created_at
 * onto Kotlin properties.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only clientUuid is required when decoding; any other missing field takes its default, such as
 * type "in" and amount 0.0.
 */
@Serializable
data class KasCurrentEntry(
    @SerialName("client_uuid") val clientUuid: String,
    val type: String = "in",
    val amount: Double = 0.0,
    val category: String = "lainnya",
    val notes: String = "",
    @SerialName("created_at") val createdAt: String = ""
)
