/*
 * Renders one online order's line items and totals inside a column. Each item row shows the name,
 * with the variant in parentheses when it is not blank, beside the quantity and subtotal. For
 * orders that are not final, it also checks the stock book's remaining system stock for each item
 * and flags shortfalls. A divider then leads to optional subtotal and discount rows, the total and
 * the payment method label. Items and book are read through State, so changes to either recompose
 * the block.
 */
package com.pelleria.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelleria.app.data.local.OoEntity
import com.pelleria.app.data.local.OoItemEntity
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.StockBook
import com.pelleria.app.ui.HLine
import com.pelleria.app.ui.HSpace
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.theme.KC

internal class OoDetailContent(
    private val order: OoEntity,
    private val items: State<List<OoItemEntity>>,
    private val isFinal: Boolean,
    private val book: State<StockBook>,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Rows follow the order of the items list; an empty list leaves only the totals section.
        items.value.forEach { item ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    KText(
                        item.name + if (item.variantName.isNotBlank()) " (${item.variantName})" else "",
                        size = 13,
                    )
                    // Stok hanya ditampilkan bila pesanan belum final.
                    if (!isFinal) {
                        val sisa = book.value.systemLeft(item.productId, item.variantId)
                        // An item counts as short only when remaining stock is strictly below the
                        // ordered quantity. With sisa 3 and qty 5 the bold danger line reads
                        // "tersedia 3, perlu 5", while sisa 5 with qty 5 counts as enough.
                        val kurang = sisa < item.qty
                        KText(
                            if (kurang) "⚠ Stok kurang: tersedia $sisa, perlu ${item.qty}"
                            else "Stok tersedia $sisa",
                            size = 11,
                            weight = if (kurang) FontWeight.Bold else FontWeight.Normal,
                            color = if (kurang) KC.danger else KC.text3,
                        )
                    }
                }
                HSpace(8)
                KText(
                    "×${item.qty}  ${Fmt.rp(item.subtotal)}",
                    size = 12,
                    weight = FontWeight.Bold,
                    mono = true,
                )
            }
        }

        HLine(Modifier.padding(vertical = 6.dp))
        // Subtotal and discount rows appear only for a positive discount; with zero discount the
        // total stands alone.
        if (order.discount > 0) {
            PoSumRow("Subtotal", Fmt.rp(order.subtotal), KC.text2)
            PoSumRow("Diskon", "−${Fmt.rp(order.discount)}", KC.primaryDk)
        }
        Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
            KText("Total", Modifier.weight(1f), size = 14, weight = FontWeight.ExtraBold, upper = true)
            KText(Fmt.rp(order.total), size = 16, weight = FontWeight.ExtraBold, color = OO_ORANGE, mono = true)
        }
        KText("Pembayaran: ${ooMethodLabel(order.paymentMethod)}", size = 11, color = KC.text3)
    }

}
