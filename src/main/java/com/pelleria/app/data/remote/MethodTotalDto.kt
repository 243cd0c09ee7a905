package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

/** Per-metode jumlah transaksi & total dari server (lihat domain MethodTotal). */
@Serializable
data class MethodTotalDto(
    val method: String = "",
    val cnt: Int = 0,
    val total: Double = 0.0,
)
