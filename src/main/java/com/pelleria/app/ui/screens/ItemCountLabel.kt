/*
 * Shows a small bold label in a lazy list reporting how many opname entries changed. For example,
 * three entries read "3 produk berubah".
 */
package com.pelleria.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelleria.app.domain.OpnameEntry
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.theme.KC

private class ItemCountLabel(
    private val changed: List<OpnameEntry>,
) {
    @Composable
    fun invoke(
        item: LazyItemScope,
    ) {
        // The number comes from the list size at composition time, so an empty list reads "0
        // produk berubah".
        KText(
            "${changed.size} produk berubah",
            Modifier.padding(bottom = 6.dp),
            11,
            FontWeight.Bold,
            KC.text2,
        )
    }
}
