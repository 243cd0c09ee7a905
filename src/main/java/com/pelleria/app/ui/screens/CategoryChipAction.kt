/*
 * Click action that selects a category chip by writing that category's id into the shared
 * categoryId state.
 */
package com.pelleria.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelleria.app.data.local.CategoryEntity

private class CategoryChipAction(
    private val c: CategoryEntity,
    private val categoryId: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        categoryId.value = c.id
    }
}
