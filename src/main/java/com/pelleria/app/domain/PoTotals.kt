package com.pelleria.app.domain

/** Computed PO money. All rupiah Double. */
data class PoTotals(
    val subtotal: Double,
    val uniqueCode: Int,
    val total: Double,
    val dpAmount: Double,
    val dpPaid: Double,
    val remaining: Double,
    val status: String,
    /** Flat discount (potongan harga). */
    val discount: Double = 0.0,
)
