package com.pelleria.app.domain

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Logika stock opname: parsing hitungan, deteksi perubahan, validasi, catatan default,
 * dan penyesuaian stok tertunda.
 */
object OpnameMath {

    /** Parse input hitung: kosong/negatif/non-angka = null (baris di-skip). */
    fun parseCount(text: String): Int? = text.trim().toIntOrNull()?.takeIf { it >= 0 }

    /** Baris yang benar-benar berubah (counted ≥ 0 dan diff ≠ 0). */
    fun changed(entries: List<OpnameEntry>): List<OpnameEntry> =
        entries.filter { it.counted >= 0 && it.diff != 0 }

    /** Validasi konfirmasi: minimal ada 1 perubahan. */
    fun validate(entries: List<OpnameEntry>): String? =
        if (changed(entries).isEmpty())
            "Belum ada perubahan stok yang terdeteksi. Isi kolom \"Fisik\" pada produk yang stoknya berubah."
        else null

    /** Default notes opname: "Stock Opname dd/MM/yyyy". */
    fun defaultNotes(nowMs: Long): String =
        "Stock Opname " + SimpleDateFormat("dd/MM/yyyy", Fmt.ID).format(Date(nowMs))

    /** pendingStockAdjust[key] = Σ(expected − counted) per key. */
    fun addPendingAdjust(into: MutableMap<String, Int>, productId: Long, variantId: Long?, expected: Int, counted: Int) {
        // A null variant and variant 0 share one key.
        val k = stockKey(productId, variantId)
        // Stores the opposite of diff, summed across calls: expected 10 and counted 7 add +3, then
        // counted 12 on the same key adds -2, leaving 1.
        into[k] = (into[k] ?: 0) - (counted - expected)
    }
}
