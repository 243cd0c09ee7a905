/*
 * Wraps operations to push; ops has no default, so decoding requires it.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoPushRequest(
    val ops: List<PoOpPush>,
)
