/*
 * Serializable push body; ops has no default, so constructing or decoding it requires the list.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OoPushRequest(
    val ops: List<OoOpPush>
)
