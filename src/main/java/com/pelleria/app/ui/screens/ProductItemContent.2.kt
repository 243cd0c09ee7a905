package com.pelleria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelleria.app.data.local.ProductEntity
import com.pelleria.app.ui.MainViewModel

private class ProductItemContent(
    private val items: List<ProductEntity>,
    private val views: Map<String, ProductView>,
    private val vm: MainViewModel,
) {
    @Composable
    fun invoke(item: LazyItemScope, index: Int) {
        // Index must lie within items, or this throws IndexOutOfBoundsException.
        val p = items[index]
        // getValue throws if views has no entry for this product's id, so every listed product
        // needs a view.
        val view = views.getValue(p.id)
        // The click action is kept across recompositions until the view model or product changes.
        val onClick = remember(vm, p) { ProductSelectAction(vm, p) }
        ListCard(p, view, onClick)
    }
}
