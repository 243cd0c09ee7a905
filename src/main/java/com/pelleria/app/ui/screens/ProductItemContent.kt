package com.pelleria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelleria.app.data.local.ProductEntity
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.StockBook

/**
 * Draws one product card at a lazy-list index, with its variants taken from the catalog and its
 * expansion flag from the shared map.
 */
internal class ProductItemContent(
  private val items: List<ProductEntity>,
  private val cat: Catalog,
  private val system: StockBook,
  private val counts: SnapshotStateMap<String, Count>,
  private val expanded: SnapshotStateMap<Long, Boolean>,
  private val errorState: MutableState<String?>,
) {
  @Composable
  fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index]
    // A product with no variants gets an empty list rather than null.
    val variants = cat.variantsByProduct[item.id] ?: emptyList()
    // Missing entries count as collapsed.
    val isExpanded = expanded[item.id] == true
    // Toggle handler is remembered per product
    // Rebuilt when the item changes, so toggling always targets this slot's current product.
    val onToggleExpanded = remember(item) {
      fun() {
        expanded[item.id] = expanded[item.id] != true
      }
    }
    // Adjust handler is remembered per stock book instance
    // The adjust lambda also captures counts and errorState, but it is rebuilt only when the
    // stock book instance changes.
    val onAdjust = remember(system) {
      fun(
        productId: Long,
        variantId: Long?,
        raw: String,
      ) {
        onCount(counts, system, errorState, productId, variantId, raw)
      }
    }
    ProductCard(
      product = item,
      variants = variants,
      system = system,
      counts = counts,
      expanded = isExpanded,
      onToggle = onToggleExpanded,
      onCount = onAdjust,
    )
  }
}
