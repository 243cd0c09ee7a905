package com.pelleria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.pelleria.app.data.local.CategoryEntity
import com.pelleria.app.ui.Pill

/**
 * Draws the category pill at one lazy-list index; the pill is selected when the shared category id
 * equals this item's id.
 */
class CategoryItemContent(
  private val items: List<CategoryEntity>,
  private val categoryIdDelegate: MutableState<Long>,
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
    // Skips only when scope and index both report unchanged and the composer allows skipping;
    // otherwise the pill is redrawn.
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
    composer.startReplaceGroup(-187739215)
    val selected = categoryIdDelegate.value == item.id
    // Click handler is remembered per category item
    composer.startReplaceGroup(1933607569)
    val itemChanged = composer.changed(item)
    var rememberedClick = composer.rememberedValue()
    // Rebuilt when the item changes or nothing is stored yet, so a reused slot never selects the
    // previous category.
    if (itemChanged || rememberedClick === Composer.Empty) {
      rememberedClick = fun() {
        selectCategory(item, categoryIdDelegate)
      }
      composer.updateRememberedValue(rememberedClick)
    }
    @Suppress("UNCHECKED_CAST")
    val onClick = rememberedClick as () -> Unit
    composer.endReplaceGroup()
    Pill(
      label = item.name,
      selected = selected,
      onClick = onClick,
      composer,
      0,
    )
    composer.endReplaceGroup()
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
