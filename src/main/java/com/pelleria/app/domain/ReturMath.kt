package com.pelleria.app.domain

import com.pelleria.app.data.local.OutboxItemEntity

object ReturMath {
    /**
     * Gabung sumber retur dengan replace supaya dobel hitung dihindari:
     *  - ada data server → POKOK SERVER + HANYA pending LOKAL (yang belum tersinkron).
     *    Retur lokal yang sudah tersinkron ke server dikecualikan (sudah ada di server).
     *  - tanpa data server → seluruh retur lokal.
     */
    fun combineReturned(
        server: List<ReturnedQty>?,
        localAll: List<ReturnedQty>,
        localPending: List<ReturnedQty>,
    ): List<ReturnedQty> =
        if (server == null) {
            // Without server data every local retur counts, whether it has synced or not.
            localAll
        } else {
            // Insertion order keeps first-seen keys first. Server and pending entries for the same
            // stock key are summed, for example server 2 plus pending 1 gives 3.
            val m = linkedMapOf<String, ReturnedQty>()
            for (e in server + localPending) {
                val k = stockKey(e.productId, e.variantId)
                val x = m[k]
                m[k] = if (x == null) e else x.copy(qty = x.qty + e.qty)
            }
            m.values.toList()
        }

    /** Total refund = sum(price × qty). */
    fun refund(picks: List<ReturPick>): Double = picks.sumOf { it.line.price * it.qty }

    /** Null kalau valid, selain itu pesan error. */
    fun validate(picks: List<ReturPick>): String? {
        // Picks with qty 0 or less are ignored. Only positive picks are checked against the line's
        // max.
        val active = picks.filter { it.qty > 0 }
        if (active.isEmpty()) return "Pilih minimal 1 item"
        for (p in active) {
            if (p.qty > p.line.max)
                return "Jumlah ${p.line.name} melebihi sisa yang bisa diretur (${p.line.max})"
        }
        return null
    }

    /**
     * Bangun daftar retur orde: 1 entri per outbox line. returnedQty per varian-stok (unscoped
     * key) didistribusi FIFO antar line ke "sold qty".
     */
    fun lines(
        items: List<OutboxItemEntity>,
        returned: List<ReturnedQty>,
    ): List<ReturLine> {
        // Per-key totals that are used up as lines claim them.
        val remaining =
            HashMap<String, Int>(
                returned.fold(HashMap<String, Int>()) { m, e ->
                    val k = stockKey(e.productId, e.variantId)
                    m[k] = (m[k] ?: 0) + e.qty
                    m
                },
            )
        return items.map { it ->
            val k = stockKey(it.productId, it.variantId)
            // Earlier lines take first, up to their sold qty. For example, 5 returned across lines
            // sold 3 and 4 gives 3, then 2. Any amount beyond all lines is dropped.
            val take = minOf(remaining[k] ?: 0, it.qty)
            remaining[k] = (remaining[k] ?: 0) - take
            ReturLine(
                itemId = it.id,
                productId = it.productId,
                variantId = it.variantId,
                name = it.name,
                variantName = it.variantName,
                emoji = it.emoji,
                price = it.price,
                soldQty = it.qty,
                returnedQty = take,
                isBundle = it.bundleJson != null,
            )
        }
    }
}
