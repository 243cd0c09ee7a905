package com.pelleria.app.data

import com.pelleria.app.data.local.PoEntity

/**
 * Gabung baris PO dengan flag dari dua daftar uuid: [syncedIds] dan [editedIds].
 * Murni — tak menyentuh DB.
 */
internal fun buildPoList(
    pos: List<PoEntity>,
    syncedIds: List<String>,
    editedIds: List<String>,
): List<PoListItem> {
    // Hash sets keep each flag lookup constant; output keeps the order of pos.
    val synced = syncedIds.toHashSet()
    val edited = editedIds.toHashSet()
    return pos.map {
        PoListItem(it, synced.contains(it.uuid), edited.contains(it.uuid))
    }
}
