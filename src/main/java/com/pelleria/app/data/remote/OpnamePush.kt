/*
 * Serializes one opname with its items; clientUuid and countedAt are written under snake_case
 * keys, while notes and items keep their property names.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OpnamePush(
    @SerialName("client_uuid")
    val clientUuid: String,
    @SerialName("counted_at")
    val countedAt: String,
    val notes: String,
    val items: List<OpnameItemPush>
)
