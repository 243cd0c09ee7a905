/*
 * Closed set of views: Home, Detail and Pay for an id, and Struk holding an OoPayDone.
 */
package com.pelleria.app.ui.screens

import com.pelleria.app.ui.OoPayDone

internal sealed interface OoView {
    data object Home : OoView
    data class Detail(val id: Long) : OoView
    data class Pay(val id: Long) : OoView
    data class Struk(val done: OoPayDone) : OoView
}
