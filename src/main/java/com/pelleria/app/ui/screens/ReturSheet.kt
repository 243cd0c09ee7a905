/*
 * Shows a two-step sales-return sheet: a searchable list of recent sales from which one is picked,
 * then a form for choosing per-item return quantities and restock options before submitting.
 * ReturSheet keeps the search text and the chosen sale, and switches between ReturPicker and
 * ReturForm based on whether a sale is chosen. The picker merges locally recorded return totals
 * with a server lookup to badge sales already returned. The form loads the returnable lines,
 * derives the refund from the chosen quantities, explains where the money comes from, and hands
 * every pick to the view model on submit.
 */
package com.pelleria.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelleria.app.data.local.OutboxEntity
import com.pelleria.app.data.remote.ReturStatus
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.ReturMath
import com.pelleria.app.domain.ReturPick
import com.pelleria.app.domain.ReturnableResult
import com.pelleria.app.ui.HLine
import com.pelleria.app.ui.HSpace
import com.pelleria.app.ui.KButton
import com.pelleria.app.ui.KSheet
import com.pelleria.app.ui.KSwitch
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.KTextField
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.Stepper
import com.pelleria.app.ui.VSpace
import com.pelleria.app.ui.theme.KC

// =====================================================================
// RETUR PENJUALAN — pilih transaksi, centang item/qty, proses.
// =====================================================================

@Composable
fun ReturSheet(vm: MainViewModel, drawerBalance: Double) {
    // Query lives here rather than in the picker, so going back from the form restores the
    // previous search.
    var query by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<OutboxEntity?>(null) }
    KSheet(vm::closeSheet) {
        // Copied to a local val because a delegated var cannot be smart-cast to non-null.
        val sel = selected
        if (sel == null) ReturPicker(vm, query, { query = it }, { selected = it })
        else ReturForm(vm, sel, drawerBalance, onBack = { selected = null })
    }
}

/**
 * Lists matching sales, each with a badge showing the amount already returned and, where the
 * server reported it, who returned it.
 */
@Composable
private fun ReturPicker(model: MainViewModel, query: String, onQuery: (String) -> Unit, onPick: (OutboxEntity) -> Unit) {
    // remember(query) builds a new flow only when the search text changes; the list is empty until
    // that flow emits.
    val sales by remember(query) { model.salesForRetur(query) }.collectAsStateWithLifecycle(emptyList())
    // Total retur per penjualan (lokal + menunggu) + cek ke server yang
    // menangkap retur dari owner/web/perangkat lain, untuk lencana di daftar.
    val returs by model.returTotals.collectAsStateWithLifecycle()
    // Restarts whenever the set of sale uuids changes. Null means the server status is unknown,
    // and that is read below as offline. The map is keyed by invoice number, not uuid.
    val serverReturs by produceState<Map<String, ReturStatus>?>(null, sales.map { it.uuid }) {
        value = model.serverReturStatus(sales)
    }
    KText("↩ Retur penjualan", size = 16, weight = FontWeight.ExtraBold, modifier = Modifier.semantics { heading() })
    KText("Pilih transaksi yang akan diretur. Daftar berisi penjualan 30 hari terakhir yang dibuat di perangkat ini.",
        size = 12, color = KC.text2)
    VSpace(10)
    KTextField(query, onQuery, Modifier.fillMaxWidth(), "Cari nomor invoice", size = 14, radius = 10)
    VSpace(6)
    if (sales.isEmpty()) KText("Tidak ada penjualan yang cocok.", color = KC.text3, size = 13, modifier = Modifier.padding(vertical = 24.dp))
    sales.forEach { o ->
        val inv = o.serverInvoice ?: o.invoiceNo
        // Server data is looked up by invoice (server invoice first), while local totals are
        // looked up by uuid.
        val srv = serverReturs?.get(inv)
        val pend = returs[o.uuid]
        // Kalau server bisa dicek, pakai angka server (sudah meliputi retur device
        // ini + perangkat lain). Kalau offline, fallback ke yang tercatat di perangkat ini.
        val returnedAmt = if (serverReturs != null) (srv?.returnedTotal ?: 0.0) + (pend?.pending ?: 0.0)
            else (returs[o.uuid]?.total ?: 0.0)
        Row(
            Modifier.fillMaxWidth().clickable { onPick(o) }.padding(vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                KText(inv, size = 13, weight = FontWeight.Bold, mono = true, maxLines = 1)
                KText("${Fmt.dmyHm(o.createdAtMs)} · ${Fmt.methodLabel(o.method)} · ${o.cashier}",
                    size = 11, color = KC.text2, maxLines = 1)
                // Lencana retur — ringkas, terbaca: nominal + siapa yang meretur.
                if (returnedAmt > 0) {
                    // Names come only from server records, with blanks dropped and duplicates
                    // removed; the text is empty when the server has none.
                    val byNames = srv?.returs?.map { it.by }?.filter { it.isNotBlank() }?.distinct()
                        ?.joinToString(", ") ?: ""
                    val who = if (byNames.isNotEmpty()) " · oleh $byNames" else ""
                    Box(
                        Modifier.padding(top = 4.dp).clip(RoundedCornerShape(6.dp)).background(KC.warnLt)
                            .padding(horizontal = 7.dp, vertical = 2.dp)
                    ) {
                        // "penuh" is shown once the returned amount reaches or exceeds the sale
                        // total.
                        KText(
                            (if (returnedAmt >= o.total) "Sudah diretur penuh " else "Sudah diretur ") + Fmt.rp(returnedAmt) + who,
                            size = 10, weight = FontWeight.Bold, color = KC.warnDk
                        )
                    }
                }
            }
            KText(Fmt.rp(o.total), size = 13, weight = FontWeight.Bold, mono = true)
        }
        HLine()
    }
    // Bila server tidak bisa dicek, lencana di atas hanya memuat retur yang
    // tercatat di perangkat ini.
    if (serverReturs == null && sales.any { it.status == "SYNCED" }) {
        VSpace(6)
        KText("Status retur dari server belum bisa dicek (offline). Lencana hanya memuat retur dari perangkat ini.",
            size = 11, color = KC.text3)
    }
}

/**
 * Return form for one sale. Quantities and restock flags are keyed by itemId; a missing entry
 * means qty 0 and restock on. State is discarded when the user goes back, because the form leaves
 * composition.
 */
@Composable
private fun ReturForm(model: MainViewModel, sale: OutboxEntity, drawerBalance: Double, onBack: () -> Unit) {
    // Muat item yang bisa diretur + cek ke server (kalau online).
    val data by produceState<ReturnableResult?>(null, sale.uuid) { value = model.loadReturnable(sale) }
    val me by model.sessionState.collectAsStateWithLifecycle()
    val myId = me.user?.id
    val qtys = remember { mutableStateMapOf<Long, Int>() }
    val restock = remember { mutableStateMapOf<Long, Boolean>() }
    var note by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    Box(Modifier.clickable { onBack() }.padding(bottom = 6.dp)) { KText("‹ Pilih transaksi lain", color = KC.blue, size = 12, weight = FontWeight.SemiBold, modifier = Modifier.semantics { heading() }) }
    KText("Retur ${sale.serverInvoice ?: sale.invoiceNo}", size = 16, weight = FontWeight.ExtraBold, mono = true)
    KText("${Fmt.dmyHm(sale.createdAtMs)} · ${Fmt.methodLabel(sale.method)} · total ${Fmt.rp(sale.total)}",
        size = 12, color = KC.text2)
    VSpace(10)

    // Stops rendering the rest of the form while the returnable lines are still loading.
    if (data == null) { KText("Memuat item…", color = KC.text3, size = 13, modifier = Modifier.padding(vertical = 24.dp)); return }
    val lines = data!!.lines
    // all() is true for an empty list, so a sale with no lines also shows this message.
    if (lines.all { it.max == 0 }) { KText("Semua item di transaksi ini sudah diretur.", color = KC.text3, size = 13, modifier = Modifier.padding(vertical = 24.dp)); return }

    // Status cek ke server.
    data?.let { d ->
        if (d.serverChecked) {
            // Server-reported returns; the line maxima shown below already subtract them.
            val box = d.returs
            InfoBox(
                if (box.isEmpty()) "✓ Dicek ke server berdasarkan nomor transaksi: belum pernah diretur."
                else "✓ Dicek ke server: transaksi ini sudah diretur ${box.size}× (${box.joinToString("; ") { "${it.invoiceNo} ${Fmt.rp(it.total)}" + if (it.by.isNotBlank()) " oleh ${it.by}" else "" }}). Sisa di bawah sudah dikurangi.",
                if (box.isEmpty()) KC.successLt else KC.warnLt,
                if (box.isEmpty()) KC.primaryDk else KC.warnDk
            )
        } else if (sale.status == "SYNCED") {
            // Synced sale but the server could not be reached, so returns made elsewhere are not
            // reflected in the maxima.
            InfoBox("⚠ Server tidak bisa dicek (offline). Retur yang dibuat owner/web/perangkat lain pada transaksi ini TIDAK terdeteksi; pastikan belum pernah diretur.",
                KC.warnLt, KC.warnDk)
        } else {
            InfoBox("Transaksi ini belum tersinkron ke server, jadi hanya retur dari perangkat ini yang diperhitungkan.",
                KC.blueLt, KC.blueDk)
        }
        VSpace(8)
    }

    // One pick per line, including qty 0; the refund counts only the non-zero ones, but
    // submitRetur receives them all.
    val picks = lines.map { ReturPick(it, qtys[it.itemId] ?: 0, restock[it.itemId] ?: true) }
    val total = ReturMath.refund(picks.filter { it.qty > 0 })

    lines.forEach { l ->
        val n = qtys[l.itemId] ?: 0
        Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(KC.bg), contentAlignment = Alignment.Center) {
                KText(l.emoji, size = 20)
            }
            HSpace(10)
            Column(Modifier.weight(1f)) {
                KText(l.name + if (l.variantName.isNotBlank()) " (${l.variantName})" else "", size = 13, weight = FontWeight.Bold)
                KText("${Fmt.rp(l.price)} · dibeli ${l.soldQty} · sudah diretur ${l.returnedQty}", size = 11, color = KC.text2)
                VSpace(6)
                if (l.max == 0) KText("Sudah diretur semua", color = KC.text3, size = 11)
                else {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // Decrement stops at 0 and increment stops at l.max; both taps clear any
                        // previous submit error.
                        Stepper(n, { if (n > 0) qtys[l.itemId] = n - 1; error = null },
                            { if (n < l.max) qtys[l.itemId] = n + 1; error = null }, plusEnabled = n < l.max)
                        KText("maks ${l.max}", size = 11, color = KC.text3)
                    }
                    if (n > 0) {
                        VSpace(6)
                        // Bundles get no switch, so their pick keeps the default restock value of
                        // true.
                        if (l.isBundle) KText("Paket: stok komponen tidak dikembalikan otomatis.", size = 11, color = KC.text3)
                        else Row(verticalAlignment = Alignment.CenterVertically) {
                            KText("Kembalikan ke stok", modifier = Modifier.weight(1f), size = 12, color = KC.text2)
                            // A missing entry counts as true, so the first tap stores false.
                            KSwitch(restock[l.itemId] ?: true) { restock[l.itemId] = !(restock[l.itemId] ?: true) }
                        }
                    }
                }
            }
        }
        HLine()
    }
    VSpace(10)
    // Notes are cut to 200 characters as they are typed.
    KTextField(note, { note = it.take(200) }, Modifier.fillMaxWidth(), "Alasan retur (opsional)", size = 14, radius = 10)
    VSpace(10)
    // Ke mana refund masuk.
    val myPrimaryRefund = sale.method == "cash" && (myId == null || sale.userId == myId)
    InfoBox(
        when {
            myPrimaryRefund -> "Dana dikembalikan TUNAI dari laci Anda, sehingga saldo laci pada tutup kas berkurang sebesar nominal retur."
            sale.method == "cash" -> "Dana TUNAI dicatat mengurangi kas atas nama ${sale.cashier} (kasir yang membuat penjualan ini), bukan kas akun Anda. Ambil uangnya dari laci kasir tersebut."
            else -> "Pengembalian via ${Fmt.methodLabel(sale.method)}: tidak mengurangi uang di laci. Dicatat di rekap non tunai kasir ${sale.cashier}."
        }, KC.blueLt, KC.blueDk
    )
    // Only a warning: submission is still allowed when the refund exceeds the drawer balance.
    if (myPrimaryRefund && total > drawerBalance) {
        VSpace(6)
        InfoBox("Saldo laci saat ini ${Fmt.rp(drawerBalance)} lebih kecil dari nominal retur ${Fmt.rp(total)}. Pastikan uang pengembalian tersedia.",
            KC.warnLt, KC.warnDk)
    }
    // The refund total is not reduced by the coupon discount.
    if (sale.couponDiscount > 0) {
        VSpace(6)
        InfoBox("Transaksi asal memakai kupon ${sale.couponCode}. Nominal retur dihitung dari harga item (sama seperti di web), tanpa membagi potongan kupon.",
            KC.warnLt, KC.warnDk)
    }
    // The error is set from submitRetur's result and cleared by any stepper change.
    error?.let { VSpace(6); InfoBox(it, KC.dangerLt, Color(0xFFA31B1B)) }
    VSpace(12)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        KText("Dikembalikan", color = KC.text2, size = 13)
        KText(Fmt.rp(total), size = 18, weight = FontWeight.ExtraBold, mono = true, color = KC.accent)
    }
    VSpace(10)
    // submitRetur returns an error message or null, which replaces the shown error. primary only
    // changes the styling; the button is still active when total is 0.
    KButton("Proses retur", { error = model.submitRetur(sale, picks, note) }, Modifier.fillMaxWidth(), primary = total > 0, color = KC.accent)
}

/**
 * Full-width rounded notice used for status, refund and warning messages.
 */
@Composable
private fun InfoBox(text: String, bg: Color, fg: Color) {
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp)).background(bg).padding(10.dp)) {
        KText(text, size = 12, color = fg)
    }
}
