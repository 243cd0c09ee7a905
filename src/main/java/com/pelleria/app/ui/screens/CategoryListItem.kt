/*
 * Composable for one category pill in a lazy list, taken by position from the given category list.
 */
package com.pelleria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelleria.app.data.local.CategoryEntity
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.Pill
import com.pelleria.app.ui.UiState

@Composable
private fun LazyItemScope.CategoryListItem(
    items: List<CategoryEntity>,
    index: Int,
    ui: UiState,
    vm: MainViewModel,
) {
    // The index must be within items, or this lookup throws.
    val c = items[index]
    // The pill is on only when its id matches the selected category, and a tap selects that id.
    Pill(
        text = c.name,
        on = ui.categoryId == c.id,
        onClick = {
            vm.setCategory(c.id)
        },
    )
}
