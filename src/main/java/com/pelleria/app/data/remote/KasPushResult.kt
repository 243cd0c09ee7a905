package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result of a KAS push as returned by the server. Status defaults to "error".
 */
@Serializable
data class KasPushResult(
    @SerialName("client_uuid")   val clientUuid: String = "",
    val status: String = "error",
    @SerialName("session_id")    val sessionId: Long?  = null,
    @SerialName("entries_added") val entriesAdded: Int = 0,
    @SerialName("existing_uuid") val existingUuid: String? = null,
    val warnings: List<String> = emptyList(),
    val code: String = "",
    val message: String = "",
)
