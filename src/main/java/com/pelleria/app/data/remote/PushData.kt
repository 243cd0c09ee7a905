package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

// ===== Push response =====

@Serializable
data class PushData(
    val results: List<PushResult> = emptyList(),
)
