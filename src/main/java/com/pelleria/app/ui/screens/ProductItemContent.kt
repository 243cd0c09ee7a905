package com.pelleria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.pelleria.app.data.local.ProductEntity
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.StockBook

/**
 * Draws one product card at a lazy-list index, with its variants taken from the catalog and its
 * expansion flag from the shared map.
 */
class ProductItemContent(
  private val items: List<ProductEntity>,
  private val cat: Catalog,
  private val system: StockBook,
  private val counts: SnapshotStateMap<Long, Int>,
  private val expanded: SnapshotStateMap<Long, Boolean>,
  private val errorDelegate: MutableState<String?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    var dirty = changed
    if ((changed and 6) == 0) {
      dirty = dirty or (if (composer.changed(scope)) 4 else 2)
    }
    if ((changed and 48) == 0) {
      dirty = dirty or (if (composer.changed(index)) 0x20 else 16)
    }
    // Skips only when scope and index both report unchanged and the composer allows skipping.
    if ((dirty and 0x93) == 0x92 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(
        -632812321,
        dirty,
        -1,
        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
      )
    }
    val item = items[index]
    composer.startReplaceGroup(-187162770)
    // A product with no variants gets an empty list rather than null.
    val variants = cat.variantsByProduct[item.id] ?: emptyList()
    // Missing entries count as collapsed.
    val isExpanded = expanded[item.id] == true
    // Toggle handler is remembered per product
    composer.startReplaceGroup(1933631111)
    val itemChanged = composer.changed(item)
    var rememberedToggle = composer.rememberedValue()
    // Rebuilt when the item changes, so toggling always targets this slot's current product.
    if (itemChanged || rememberedToggle === Composer.Empty) {
      rememberedToggle = fun() {
        toggleExpanded(expanded, item)
      }
      composer.updateRememberedValue(rememberedToggle)
    }
    @Suppress("UNCHECKED_CAST")
    val onToggleExpanded = rememberedToggle as () -> Unit
    composer.endReplaceGroup()
    // Adjust handler is remembered per stock book instance
    composer.startReplaceGroup(1933632837)
    // The adjust lambda also captures counts and errorDelegate, but it is rebuilt only when the
    // stock book instance changes.
    val systemChanged = composer.changedInstance(system)
    var rememberedAdjust = composer.rememberedValue()
    if (systemChanged || rememberedAdjust === Composer.Empty) {
      rememberedAdjust = fun(
        productId: Long,
        variantId: Long,
        delta: Int,
      ) {
        adjustCount(counts, system, errorDelegate, productId, variantId, delta)
      }
      composer.updateRememberedValue(rememberedAdjust)
    }
    @Suppress("UNCHECKED_CAST")
    val onAdjust = rememberedAdjust as (Long, Long, Int) -> Unit
    composer.endReplaceGroup()
    ProductCard(
      p = item,
      variants = variants,
      book = system,
      counts = counts,
      expanded = isExpanded,
      onToggleExpanded = onToggleExpanded,
      onAdjust = onAdjust,
      composer,
      0xc00 or (StockBook.`$stable` shl 6),
    )
    composer.endReplaceGroup()
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
