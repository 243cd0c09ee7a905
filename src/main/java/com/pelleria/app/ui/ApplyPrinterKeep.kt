package com.pelleria.app.ui

import kotlinx.coroutines.CoroutineScope

/** Disconnects the printer unless it should be kept, then pokes it. */
internal suspend fun CoroutineScope.applyPrinterKeep(keep: Boolean, viewModel: MainViewModel) {
    // Poke below runs either way, after any disconnect.
    if (!keep) viewModel.printer.disconnect()
    viewModel.printer.poke()
}
