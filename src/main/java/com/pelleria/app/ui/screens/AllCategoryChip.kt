/*
 * Draws the "Semua" pill, which is highlighted while the shared categoryId is 0 and sets it back
 * to 0 when tapped.
 */
package com.pelleria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelleria.app.ui.Pill

private class AllCategoryChip(
    private val categoryId: MutableState<Long>,
) {
    @Composable
    fun invoke(
        item: LazyItemScope,
    ) {
        // Category id 0 stands for "all categories"
        val selected = categoryId.value == 0L
        // The lambda is remembered so the same instance is passed to Pill on each recomposition.
        val onClick = remember { { categoryId.value = 0L } }
        Pill("Semua", selected, onClick)
    }
}
