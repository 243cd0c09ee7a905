/*
 * Serializable push payload whose results list decodes as empty when the field is absent.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OoPushData(
    val results: List<OoResult> = emptyList()
)
