/*
 * Wraps OpnamePush entries under a single opnames key, so several of them serialize together as
 * one JSON object.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OpnamePushRequest(
    val opnames: List<OpnamePush>
)
