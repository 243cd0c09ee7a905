/*
 * Holds push results; a missing list decodes as empty.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class KasPushData(
    val results: List<KasPushResult> = emptyList(),
)
