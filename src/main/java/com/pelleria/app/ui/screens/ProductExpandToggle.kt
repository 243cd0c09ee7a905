/*
 * Click action that flips one product's expanded flag in the shared map.
 */
package com.pelleria.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelleria.app.data.local.ProductEntity

private class ProductExpandToggle(
    private val expanded: SnapshotStateMap<Long, Boolean>,
    private val p: ProductEntity,
) : () -> Unit {
    override fun invoke() {
        // A missing entry counts as collapsed, so the first toggle stores true.
        expanded[p.id] = expanded[p.id] != true
    }
}
