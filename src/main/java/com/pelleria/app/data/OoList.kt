package com.pelleria.app.data

import com.pelleria.app.data.local.OoEntity

/**
 * Gabung baris TO dengan flag dari dua daftar id: [syncedIds] dan [editedOoIds].
 * Murni — tak menyentuh DB.
 */
internal fun buildOoList(
    orders: List<OoEntity>,
    syncedIds: List<Long>,
    editedOoIds: List<Long>,
): List<OoListItem> {
    // Hash sets keep each flag lookup constant, so the pass stays linear in orders.
    val synced = syncedIds.toHashSet()
    val edited = editedOoIds.toHashSet()
    return orders.map {
        OoListItem(it, synced.contains(it.id), edited.contains(it.id))
    }
}
