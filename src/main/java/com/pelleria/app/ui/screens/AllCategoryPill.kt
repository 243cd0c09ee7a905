/*
 * Composable for a lazy list item that shows the "Semua" pill, tied to category id 0.
 */
package com.pelleria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.Pill
import com.pelleria.app.ui.UiState

@Composable
private fun LazyItemScope.AllCategoryPill(ui: UiState, vm: MainViewModel) {
    // The pill is shown as on when the current category id is 0, and tapping it sets the category
    // back to 0.
    Pill("Semua", ui.categoryId == 0L, { vm.setCategory(0L) })
}
