package com.pelleria.app.ui.screens

import androidx.compose.runtime.Composable
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.StockBook
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.UiState

/**
 * Holds the values VariantContent needs so it can run as a content lambda.
 */
internal class VariantContentLambda(
    private val vm: MainViewModel,
    private val uiState: UiState,
    private val catalog: Catalog,
    private val stockBook: StockBook,
    private val productId: Long,
) {
    @Composable
    fun invoke() {
        // Every argument is the value captured at construction.
        VariantContent(vm, uiState, catalog, stockBook, productId)
    }
}
