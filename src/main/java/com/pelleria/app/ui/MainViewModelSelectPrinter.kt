/*
 * Disconnects the printer only when the selection changed, then always pokes it.
 */
package com.pelleria.app.ui

internal suspend fun MainViewModel.selectPrinter(changed: Boolean) {
    if (changed) printer.disconnect()
    printer.poke()
}
