package com.pelleria.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelleria.app.data.PoListItem
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.theme.KC

// Badge for a PO that needs review or has not been sent yet; nothing is shown otherwise.
@Composable
private fun SyncTag(item: PoListItem) {
    // Review is checked first, so a PO that is both flagged and unsent shows only the review
    // badge.
    if (item.review) {
        // Clip precedes background so the fill gets rounded corners; padding follows it, keeping
        // the text inside the tinted area.
        Box(Modifier.clip(RoundedCornerShape(6.dp)).background(KC.dangerLt).padding(horizontal = 7.dp, vertical = 2.dp)) {
            KText("⚠ Perlu ditinjau", color = KC.danger, size = 10, weight = FontWeight.Bold, singleLine = true)
        }
    } else if (item.pending) {
        Box(Modifier.clip(RoundedCornerShape(6.dp)).background(KC.warnLt).padding(horizontal = 7.dp, vertical = 2.dp)) {
            KText("⏳ Belum terkirim", color = KC.warnDk, size = 10, weight = FontWeight.Bold, singleLine = true)
        }
    }
}
