/*
 * Shows the placeholder text for an empty online order list, choosing the wording by whether any
 * orders exist at all.
 */
package com.pelleria.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelleria.app.data.OoListItem
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.theme.KC

internal class OoHomeEmptyItem(
    private val all: State<List<OoListItem>>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val pesan = when {
            // An empty full list means no orders are present yet; otherwise orders exist but none
            // of them matched.
            all.value.isEmpty() ->
                "Belum ada order online. Order dari toko online muncul setelah sinkron."
            else -> "Tidak ada order yang cocok."
        }
        KText(pesan, Modifier.padding(vertical = 24.dp), size = 13, color = KC.text3)
    }

}
