package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Generic response envelope.
 *
 * `data` is kept as a raw [JsonElement] and may be null.
 */
@Serializable
data class Envelope(
    val success: Boolean = false,
    val message: String = "",
    val code: String = "",
    val data: JsonElement? = null,
    @SerialName("server_time") val serverTime: String = "",
)
