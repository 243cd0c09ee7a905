/*
 * Draws the category at a list index as a pill, shown on when the shared categoryId state equals
 * that category's id.
 */
package com.pelleria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelleria.app.data.local.CategoryEntity
import com.pelleria.app.ui.Pill

class PoPickStepItemContent(
    private val items: List<CategoryEntity>,
    private val categoryId: MutableState<Long>
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val category = items[index]
        val selected = categoryId.value == category.id
        // The PoPickStepSelectCategory handler is remembered per category, so recompositions reuse
        // it until the category at this index changes.
        Pill(
            text = category.name,
            on = selected,
            onClick = remember(category) { PoPickStepSelectCategory(category, categoryId) },
        )
    }
}
