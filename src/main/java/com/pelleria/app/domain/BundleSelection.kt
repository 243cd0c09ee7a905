package com.pelleria.app.domain

/**
 * Logika murni untuk memilih komponen bundle.
 *
 * Tolak pilih (+) bila total kelompok sudah penuh, atau bila komponen
 * yang sama di kelompok lain sudah menghabiskan sisa stok.
 */
object BundleSelection {

    sealed interface Result {
        /** Peta selection baru; [sel] sama dgn input berarti tak ada yang berubah. */
        data class Ok(val sel: Map<String, Int>) : Result
        data class Rejected(val message: String) : Result
    }

    /**
     * @param sel      peta selection sekarang
     * @param g        kelompok yang di-klik
     * @param pid,vid  komponen yang di-klik
     * @param delta    negatif = kurangi satu, selain itu = tambah satu
     * @param stockLeft sisa stok untuk komponen ini
     */
    fun change(
        sel: Map<String, Int>, g: GroupWithPool, pid: Long, vid: Long?, delta: Int, stockLeft: Int,
    ): Result {
        val k = selKey(g.group.id, pid, vid)
        val cur = sel[k] ?: 0
        val next = sel.toMutableMap()
        if (delta < 0) {
            // Removing from a zero count returns the input map itself, unchanged.
            if (cur <= 0) return Result.Ok(sel)
            // A key is removed rather than left at zero.
            if (cur == 1) next.remove(k) else next[k] = cur - 1
            return Result.Ok(next)
        }
        // delta >= 0
        if (selectedIn(sel, g) >= g.group.totalQty)
            return Result.Rejected("Kelompok sudah penuh. Kurangi pilihan lain dulu.")
        // Stock is shared across groups, so picks of the same component elsewhere count too: stock
        // 3, 2 picked elsewhere and 1 here leaves 0, so rejected.
        if (stockLeft - selectedComponent(sel, pid, vid) <= 0)
            return Result.Rejected("Stok komponen habis")
        next[k] = cur + 1
        return Result.Ok(next)
    }
}

/** Key selection unik per (kelompok, komponen). */
fun selKey(groupId: Long, pid: Long, vid: Long?): String = "$groupId|${stockKey(pid, vid)}"

/** Jumlah terpilih DI KELOMPOK [g] (harus ≤ g.totalQty). */
fun selectedIn(sel: Map<String, Int>, g: GroupWithPool): Int =
    g.pool.sumOf { sel[selKey(g.group.id, it.productId, it.variantId)] ?: 0 }

/** Jumlah terpilih untuk komponen ([pid],[vid]) di SEMUA kelompok. */
fun selectedComponent(sel: Map<String, Int>, pid: Long, vid: Long?): Int {
    val ck = stockKey(pid, vid)
    // A group id is a Long with no '|', so the text after the first '|' is the whole stock key.
    return sel.entries.filter { it.key.substringAfter('|') == ck }.sumOf { it.value }
}
