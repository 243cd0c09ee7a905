package com.pelleria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelleria.app.data.local.CategoryEntity
import com.pelleria.app.ui.Pill

/**
 * Draws the category pill at one lazy-list index; the pill is selected when the shared category id
 * equals this item's id.
 */
class CategoryItemContent(
  private val items: List<CategoryEntity>,
  private val categoryIdState: MutableState<Long>,
) {
  @Composable
  fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index]
    val selected = categoryIdState.value == item.id
    // Click handler is remembered per category item
    // Rebuilt when the item changes or nothing is stored yet, so a reused slot never selects the
    // previous category.
    val onClick = remember(item) {
      fun() {
        categoryIdState.value = item.id
      }
    }
    Pill(
      text = item.name,
      on = selected,
      onClick = onClick,
    )
  }
}
