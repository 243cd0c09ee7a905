package com.pelleria.app.ui.screens

import androidx.compose.runtime.Composable
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.StockBook
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.UiState

/**
 * Holds the values sheetContent4 needs so it can run as a content lambda.
 */
internal class SheetsExternalLambda4(
    private val vm: MainViewModel,
    private val uiState: UiState,
    private val catalog: Catalog,
    private val stockBook: StockBook,
    private val id: Long,
    private val selectedId: Long?,
) {
    @Composable
    fun invoke() {
        // selectedId may be null and is passed on as is.
        sheetContent4(vm, uiState, catalog, stockBook, id, selectedId)
    }
}
