/*
 * Wraps the invoice return statuses; a missing statuses key decodes as an empty list.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReturStatusData(
    val statuses: List<ReturStatus> = emptyList(),
)
