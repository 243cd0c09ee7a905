package com.pelleria.app.domain

/** Total and pending amount for a referenced uuid. */
data class RefTotal(val refUuid: String, val total: Double, val pending: Double)
