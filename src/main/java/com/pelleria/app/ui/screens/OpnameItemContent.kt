/*
 * Draws one stock-count row in a lazy list from the entry at the given index: name and variant,
 * expected and counted quantities, and a signed difference whose sign sets the arrow and colour,
 * then a divider.
 */
package com.pelleria.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelleria.app.domain.OpnameEntry
import com.pelleria.app.ui.HLine
import com.pelleria.app.ui.HSpace
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.theme.KC

private class OpnameItemContent(private val items: List<OpnameEntry>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val e = items[index]
        // A zero difference is not up, so it shows the down arrow and red.
        val up = e.diff > 0
        val diffColor = if (up) Color(0xFF0F6E56) else Color(0xFFE8533A)
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KText(if (up) "⬆️" else "⬇️", size = 18)
            HSpace(10)
            Column(modifier = Modifier.weight(1f)) {
                // The variant suffix is added only when the variant name has non-whitespace text.
                KText(e.name + if (e.variantName.isNotBlank()) " — ${e.variantName}" else "", weight = FontWeight.Bold, size = 13, maxLines = 1)
                KText("${e.expected} → ${e.counted}", color = KC.text2, size = 11)
            }
            // Only positive values get an explicit plus; negatives carry their own minus, so 3
            // shows +3 and -2 shows -2.
            KText("${if (up) "+" else ""}${e.diff}", color = diffColor, weight = FontWeight.ExtraBold, mono = true, size = 16)
        }
        HLine()
    }
}
