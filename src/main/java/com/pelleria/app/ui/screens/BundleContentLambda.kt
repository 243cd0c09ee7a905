package com.pelleria.app.ui.screens

import androidx.compose.runtime.Composable
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.StockBook
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.UiState

/**
 * Holds the values BundleContent needs so it can run as a content lambda.
 */
internal class BundleContentLambda(
    private val vm: MainViewModel,
    private val uiState: UiState,
    private val catalog: Catalog,
    private val stockBook: StockBook,
    private val productId: Long,
    private val variantId: Long?,
) {
    @Composable
    fun invoke() {
        // variantId may be null and is passed on as is.
        BundleContent(vm, uiState, catalog, stockBook, productId, variantId)
    }
}
