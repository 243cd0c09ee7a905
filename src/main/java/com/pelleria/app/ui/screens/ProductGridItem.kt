/*
 * Composable for one product card in a lazy grid, which pairs the product at an index with its
 * precomputed view.
 */
package com.pelleria.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.pelleria.app.data.local.ProductEntity
import com.pelleria.app.ui.MainViewModel

@Composable
private fun LazyGridItemScope.ProductGridItem(items: List<ProductEntity>, index: Int, views: Map<Long, ProductView>, vm: MainViewModel) {
    val p = items[index]
    // getValue throws if views has no entry for this product id, so every listed product needs a
    // view.
    val v = views.getValue(p.id)
    GridCard(p = p, v = v, onClick = {
        vm.onProductTap(p.id)
    })
}
