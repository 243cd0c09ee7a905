@file:JvmName("BundleSelectionKt")

package com.pelleria.app.domain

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
