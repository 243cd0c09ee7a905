package com.pelleria.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelleria.app.data.PoListItem
import com.pelleria.app.domain.Fmt
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.VSpace
import com.pelleria.app.ui.theme.KC

// Draws one purchase-order card with its number, status, customer, dates, totals and sync tag.
@Composable
private fun PoCard(item: PoListItem, onClick: () -> Unit) {
    val po = item.po
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(KC.bg)
            .clickable(onClick = onClick).padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the number all leftover width and maxLines = 1 keeps it on one
            // line, so the status badge stays pinned at the right edge.
            KText(po.poNo, Modifier.weight(1f), 13, weight = FontWeight.ExtraBold, mono = true, maxLines = 1)
            StatusBadge(po.status)
        }
        VSpace(4)
        if (po.customerName.isNotBlank()) KText("👤 ${po.customerName}", size = 12, color = KC.text2)
        if (po.pickupDate.isNotBlank()) KText("📅 Ambil: ${Fmt.dmy(po.pickupDate)}", size = 12, color = KC.text2)
        // A blank cashier prints "-" so the separator never starts the line.
        KText("🧾 ${po.cashier.ifBlank { "-" }} · ${Fmt.dmyHm(po.createdAtMs)}", size = 11, color = KC.text3)
        VSpace(4)
        KText(Fmt.rp(po.total), size = 16, weight = FontWeight.ExtraBold, mono = true)
        // The down-payment row appears only when a DP was taken; the remainder shows in the danger
        // colour while any balance is left, and in primaryDk once it reaches zero.
        if (po.dpAmount > 0) {
            Row(verticalAlignment = Alignment.Top) {
                KText("DP: ${Fmt.rp(po.dpAmount)} · Sisa: ", size = 12, color = KC.text2)
                KText(Fmt.rp(po.remaining), size = 12, weight = FontWeight.Bold,
                    color = if (po.remaining > 0) KC.danger else KC.primaryDk)
            }
        }
        if (po.pickedUpAtMs != null) {
            KText("📦 Diambil ${Fmt.dmyHm(po.pickedUpAtMs)}", size = 11, weight = FontWeight.SemiBold, color = KC.primaryDk)
        }
        // The spacer sits inside the condition so cards with no sync state end without extra gap.
        if (item.pending || item.review) {
            VSpace(6); SyncTag(item)
        }
    }
}
