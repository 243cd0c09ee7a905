/*
 * Draws the payment-method section of the PO payment panel: a bold heading, then a row of three
 * equal-width tappable cards for cash, QRIS and transfer. A card counts as selected when its key
 * equals methodState's value, and it then gets a highlighted fill, a primary border and a darker
 * label. Tapping a card passes the chosen key to poPayPanelSetMethod. The view model and the
 * method, error, proof and uniqueOnState states go with it, so this class only reads state and
 * hands every change off.
 */
package com.pelleria.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.pelleria.app.ui.KText
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.VSpace
import com.pelleria.app.ui.theme.KC

/** Kartu pilihan metode pembayaran (tunai, QRIS, transfer) di panel bayar PO. */
internal class PoPayPanelContent(
    private val vm: MainViewModel,
    private val methodState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val proofState: MutableState<String>,
    private val uniqueOnState: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: ColumnScope) { with(scope) {
        KText("Metode pembayaran", size = 13, weight = FontWeight.Bold, maxLines = 1)
        VSpace(10)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The keys "cash", "qris" and "transfer" are what methodState is compared against and
            // what poPayPanelSetMethod receives. The labels are only for display, so a methodState
            // value outside these three highlights no card.
            listOf("cash" to "💵 Tunai", "qris" to "📱 QRIS", "transfer" to "🏦 Transfer").forEach { (k, lbl) ->
                val selected = methodState.value == k
                // weight(1f) splits the row width equally among the three cards. clip comes before
                // background so the fill follows the rounded corners.
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                        .background(if (selected) KC.successLt else Color.White).border(
                            1.5.dp,
                            if (selected) KC.primary else KC.border,
                            RoundedCornerShape(10.dp)
                        ).clickable {
                            poPayPanelSetMethod(vm, methodState, errorState, proofState, uniqueOnState, k)
                        }.padding(vertical = 12.dp), contentAlignment = Alignment.Center
                ) {
                    KText(
                        lbl,
                        size = 12,
                        weight = FontWeight.Bold,
                        color = if (selected) KC.primaryDk else KC.text2,
                        align = TextAlign.Center
                    )
                }
            }
        }

    } }
}
