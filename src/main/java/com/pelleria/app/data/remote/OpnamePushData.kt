/*
 * Holds a list of OpnameResult entries; when the results key is absent, it decodes to an empty
 * list instead of failing.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OpnamePushData(
    val results: List<OpnameResult> = emptyList()
)
