/*
 * JSON request body that sends a list of kas sessions in one push.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class KasPushRequest(
    val sessions: List<KasSessionPush>,
)
