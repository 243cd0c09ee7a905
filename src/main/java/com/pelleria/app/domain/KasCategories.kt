/*
 * Maps cash-expense category codes to display labels; label returns the code itself when no pair
 * matches.
 */
package com.pelleria.app.domain

/** Kategori pengeluaran kas. */
object KasCategories {

    val ALL = listOf(
        "operasional" to "Operasional",
        "pembelian" to "Pembelian Bahan",
        "gaji" to "Gaji / Upah",
        "setoran" to "Setoran Modal",
        "lainnya" to "Lainnya",
    )

    fun label(code: String) = ALL.firstOrNull { it.first == code }?.second ?: code
}
