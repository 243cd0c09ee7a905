/*
 * Click handler for a product row. An id missing from the map counts as collapsed, so the first
 * call stores true and later calls flip the stored value.
 */
package com.pelleria.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.pelleria.app.data.local.ProductEntity

/** Membalik status terbuka/tertutup produk di peta `expanded`. */
internal class PoPickStepToggleExpanded(
    private val expanded: SnapshotStateMap<Long, Boolean>,
    private val p: ProductEntity,
) : () -> Unit {
    override fun invoke() {
        expanded[p.id] = !(expanded[p.id] ?: false)
    }
}
