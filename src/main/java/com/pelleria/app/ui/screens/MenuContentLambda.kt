package com.pelleria.app.ui.screens

import androidx.compose.runtime.Composable
import com.pelleria.app.data.SessionState
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.StockBook
import com.pelleria.app.sync.SyncState
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.UiState

/**
 * Holds the sheet's inputs so MenuContent can run later as a content lambda.
 */
internal class MenuContentLambda(
    private val vm: MainViewModel,
    private val uiState: UiState,
    private val catalog: Catalog,
    private val stockBook: StockBook,
    private val sessionState: SessionState,
    private val online: Boolean,
    private val syncState: SyncState,
    private val pending: Int,
) {
    @Composable
    fun invoke() {
        // Every argument is the value captured at construction.
        MenuContent(vm, uiState, catalog, stockBook, sessionState, online, syncState, pending)
    }
}
