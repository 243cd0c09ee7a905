/*
 * Adapts onCount to a function-typed callback that takes a product id, an optional variant id and
 * the entered text. It forwards these along with the captured counts map, StockBook and error
 * state.
 */
package com.pelleria.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelleria.app.domain.StockBook

private class CountChangeHandler(
    private val counts: SnapshotStateMap<String, Count>,
    private val system: StockBook,
    private val error: MutableState<String?>,
) : (Long, Long?, String) -> Unit {
    override fun invoke(
        productId: Long,
        variantId: Long?,
        value: String,
    ) {
        onCount(counts, system, error, productId, variantId, value)
    }
}
