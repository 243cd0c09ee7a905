/*
 * Click handler that writes c.id into categoryIdState, the same state the "Semua" pill resets to
 * 0.
 */
package com.pelleria.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelleria.app.data.local.CategoryEntity

internal class PoPickStepSelectCategory(
    private val c: CategoryEntity,
    private val categoryIdState: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        categoryIdState.value = c.id
    }
}
