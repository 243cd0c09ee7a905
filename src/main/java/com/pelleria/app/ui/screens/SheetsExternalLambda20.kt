package com.pelleria.app.ui.screens

import androidx.compose.runtime.Composer
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.StockBook
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.UiState

/**
 * Holds the values sheetContent20 needs so it can run as a (Composer, Int) content lambda.
 */
internal class SheetsExternalLambda20(
    private val vm: MainViewModel,
    private val uiState: UiState,
    private val catalog: Catalog,
    private val stockBook: StockBook,
    private val id: Long,
    private val index: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Composer and changed flags are forwarded as received.
        sheetContent20(vm, uiState, catalog, stockBook, id, index, composer, changed)
    }
}
