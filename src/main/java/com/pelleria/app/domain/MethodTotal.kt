package com.pelleria.app.domain

/** Per-metode volume & total ringkasan kasir. */
data class MethodTotal(val method: String, val cnt: Int, val total: Double)
