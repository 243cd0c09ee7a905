/*
 * Sealed set of printer link states; Connected carries a name, Failed a reason.
 */
package com.pelleria.app.print

sealed interface PrinterState {
    data object Idle : PrinterState
    data object Connecting : PrinterState
    data class Connected(val name: String) : PrinterState
    data class Failed(val reason: String) : PrinterState
}
