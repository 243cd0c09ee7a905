package com.pelleria.app.ui.screens

import com.pelleria.app.ui.PoPayDone

/**
 * Sealed, so every exhaustive when over screens must handle newly added cases.
 */
sealed interface PoView {
    data object Home : PoView
    data object New : PoView
    data class Detail(val uuid: String) : PoView
    data class Pay(val uuid: String) : PoView
    data class Struk(val uuid: String) : PoView
    data class PayStruk(val done: PoPayDone, val uuid: String) : PoView
}
