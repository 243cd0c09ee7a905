/*
 * Renders the row at an index as an OoCard whose open action passes that row's o.id to onOpen.
 */
package com.pelleria.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelleria.app.data.OoListItem

class OoCardItem(
    private val items: List<OoListItem>,
    private val ctx: Context,
    private val onOpen: (Long) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val item = items[index]
        OoCard(item, ctx, { onOpen(item.o.id) })
    }
}
