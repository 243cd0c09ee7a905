/*
 * Renders the "Semua" pill in a lazy list item: it shows as selected while categoryIdState is 0,
 * and tapping it writes 0 back.
 */
package com.pelleria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.pelleria.app.ui.Pill

internal class PoPickStepAllPill(private val categoryIdState: MutableState<Long>) {
    @Composable
    fun invoke(item: LazyItemScope) { with(item) {
        // Kategori 0 berarti semua kategori
        Pill("Semua", categoryIdState.value == 0L) { categoryIdState.value = 0L }
    } }
}
