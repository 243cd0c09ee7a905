package com.pelleria.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.PoStatus
import com.pelleria.app.ui.HLine
import com.pelleria.app.ui.HSpace
import com.pelleria.app.ui.KButton
import com.pelleria.app.ui.KCard
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.VSpace
import com.pelleria.app.ui.theme.KC
import java.io.File

@Composable
private fun PoDetail(model: MainViewModel, poId: String, onBack: () -> Unit, onAction: () -> Unit, onPay: () -> Unit) {
    val poFlow = remember(poId) { model.po(poId) }
    val itemsFlow = remember(poId) { model.poItems(poId) }
    val opsFlow = remember(poId) { model.poOps(poId) }
    val po by poFlow.collectAsStateWithLifecycle(null)
    val items by itemsFlow.collectAsStateWithLifecycle(emptyList())
    val ops by opsFlow.collectAsStateWithLifecycle(emptyList())
    var cancelConfirm by remember { mutableStateOf(false) }
    var deleteConfirm by remember { mutableStateOf(false) }
    var checked by remember(poId) { mutableStateOf(setOf<Long>()) }

    var pickupPath by remember(poId) { mutableStateOf<String?>(null) }
    var saving by remember(poId) { mutableStateOf(false) }
    var pickupError by remember(poId) { mutableStateOf<String?>(null) }
    var showZoom by remember(poId) { mutableStateOf(false) }

    val book by model.systemStock.collectAsStateWithLifecycle()

    // Set once the pickup has been handed over, so the taken photo is kept.
    var submitted by remember(poId) { mutableStateOf(false) }

    fun toggle(id: Long) {
        checked = if (id in checked) checked - id else checked + id
    }

    // Latest values for the dispose block, which outlives the composition that created it.
    val latestPickupPath by rememberUpdatedState(pickupPath)
    val latestSubmitted by rememberUpdatedState(submitted)
    DisposableEffect(poId) {
        onDispose {
            // Drop an unsent proof photo when leaving the screen without handing over.
            if (!latestSubmitted) latestPickupPath?.let { model.discardPickupPhoto(it) }
        }
    }

    val p = po ?: run {
        Column(Modifier.padding(16.dp)) {
            KText("PO tidak ditemukan.", size = 13, color = KC.text3)
            VSpace(10)
            KButton("\u2190 Daftar PO", onBack, outline = true)
        }
        return
    }

    val open = PoStatus.isOpen(p.status)
    val pendingOps = ops.count { it.status == "PENDING" }
    val rejectedOps = ops.filter { it.status == "REVIEW" }
    val createRejected = rejectedOps.any { it.kind == "create" }
    val picked = p.status == "picked_up" || p.pickedUpAtMs != null

    // Proof photo: a local file from a pickup op if it still exists, otherwise the server URL.
    val proof: Any? = remember(ops, p.pickupProof) {
        val fromOps = ops
            .firstOrNull { it.kind == "pickup" && !it.proofPath.isNullOrBlank() && File(it.proofPath).exists() }
            ?.proofPath
        when {
            fromOps != null -> File(fromOps)
            p.pickupProof.isNotBlank() -> "https://pos.example".trimEnd(*charArrayOf()) + "/" + p.pickupProof.trimStart(*charArrayOf())
            else -> null
        }
    }
    // canPickup = status completed + not yet picked up + creation not rejected.
    // allChecked = every item ticked. pickupReady = allChecked + proof photo.
    val canPickup = p.status == "completed" && p.pickedUpAtMs == null && !createRejected
    val allChecked = canPickup && items.isNotEmpty() && items.all { it.id in checked }
    val pickupReady = allChecked && pickupPath != null

    if (showZoom && proof != null) {
        PoZoomDialog(proof) { showZoom = false }
    }

    // Scrollable body above a fixed bottom action bar.
    Column(Modifier.fillMaxSize()) {
        Column(
        Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clickable(onClick = onBack).padding(top = 4.dp, end = 10.dp, bottom = 4.dp)) {
                KText("", size = 18, weight = FontWeight.Bold)
            }
            KText(p.poNo, Modifier.weight(1f), size = 15, weight = FontWeight.ExtraBold, mono = true, maxLines = 1)
            StatusBadge(p.status)
        }

        if (p.invoiceNo.isNotBlank()) {
            KText(
                "Invoice ${p.invoiceNo} \u00b7 DP dan pelunasan memakai nomor ini",
                size = 11, color = KC.text3, mono = true,
            )
        }
        if (pendingOps > 0) PoNote(
            "$pendingOps perubahan menunggu dikirim ke server. Akan terkirim otomatis saat online.",
            KC.warnLt, KC.warnDk,
        )
        for (op in rejectedOps) PoNote("\u26a0 Ditolak server (${op.kind}): ${op.lastError ?: ""}", KC.dangerLt, Color(0xFFA31B1B))

        if (p.customerName.isNotBlank() || p.customerPhone.isNotBlank())
            KText("${p.customerName}${if (p.customerPhone.isNotBlank()) "" + p.customerPhone else ""}", size = 13, weight = FontWeight.SemiBold)
        if (p.pickupDate.isNotBlank()) KText("\uD83D\uDCC5 Ambil: ${Fmt.dmy(p.pickupDate)}", size = 13, color = KC.text2)
        if (p.pickedUpAtMs != null) {
            PoNote("\uD83D\uDCE6 Sudah diambil ${Fmt.dmyHm(p.pickedUpAtMs)}", KC.successLt, KC.primaryDk)
        }
        if (picked) {
            if (proof != null) {
                PoProofThumb(proof) { showZoom = true }
            } else {
                KText(
                    "\uD83D\uDCCE Foto bukti belum tersedia di perangkat ini (muncul setelah sinkron saat online).",
                    size = 12, color = KC.text3,
                )
            }
        }
        KText("${p.cashier.ifBlank { "-" }}${Fmt.dmyHm(p.createdAtMs)}", size = 12, color = KC.text3)

        KCard(Modifier.fillMaxWidth()) {
            // Checklist of handed-over items, with a bulk toggle while pickup is possible.
            if (canPickup) {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    KText("Centang barang yang diserahkan", Modifier.weight(1f),
                        size = 12, weight = FontWeight.SemiBold, color = KC.text2, singleLine = true)
                    Box(
                        Modifier.clickable { checked = if (allChecked) emptySet() else items.map { it.id }.toSet() }.padding(4.dp),
                    ) {
                        KText(if (allChecked) "Hapus semua" else "Centang semua", size = 12,
                            weight = FontWeight.Bold, color = KC.blue)
                    }
                }
            }
            items.forEach { item ->
                val name = item.name + if (item.variantName.isNotBlank()) "" + item.variantName else ""
                val rowModifier = if (canPickup) Modifier.fillMaxWidth().clickable { toggle(item.id) } else Modifier.fillMaxWidth()
                Row(rowModifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (canPickup) {
                        ItemCheck(item.id in checked) { toggle(item.id) }
                        HSpace(10)
                    }
                    Column(Modifier.weight(1f)) {
                        KText(name, size = 13)
                        if (canPickup) {
                            val left = book.systemLeft(item.productId, item.variantId)
                            val need = items
                                .filter { it.productId == item.productId && it.variantId == item.variantId }
                                .sumOf { it.qty }
                            // Once stock was deducted only a negative balance is a shortage.
                            val short = if (p.stockDeducted) left < 0 else left < need
                            val stockText = when {
                                short && p.stockDeducted -> "\u26a0 Stok masih minus ($left) \u2014 tambah stok dulu"
                                short -> "\u26a0 Stok kurang: tersedia $left, perlu $need"
                                else -> "Stok tersedia $left"
                            }
                            KText(
                                stockText, size = 11,
                                weight = if (short) FontWeight.Bold else FontWeight.Normal,
                                color = if (short) KC.danger else KC.text3,
                            )
                        }
                    }
                    HSpace(8)
                    KText("${item.qty}  ${Fmt.rp(item.price * item.qty)}", size = 12, mono = true)
                }
            }
            HLine(Modifier.padding(vertical = 6.dp))
            if (p.discount > 0.0) {
                PoSumRow("Subtotal", Fmt.rp(p.subtotal), KC.text2)
                PoSumRow("Kupon${if (p.couponCode.isNotBlank()) " ${p.couponCode}" else ""}", "" + Fmt.rp(p.discount), KC.primaryDk)
            }
            PoSumRow(if (p.discount > 0.0) "Total tagihan" else "Total", Fmt.rp(p.total), bold = true)
            if (p.dpAmount > 0.0) PoSumRow("", Fmt.rp(p.dpAmount), KC.text2)
            if (p.dpPaid > 0.0) PoSumRow("Dibayar", Fmt.rp(p.dpPaid), KC.primaryDk)
            if (p.remaining > 0.0 && p.status != "cancelled")
                PoSumRow("Sisa bayar", Fmt.rp(p.remaining), KC.danger, bold = true)
        }

        if (p.notes.isNotBlank()) PoNote(p.notes, KC.bg, KC.text2)

        if (canPickup) {
            PoPickupProof(model, pickupPath) { pickupPath = it }
        }

        if (cancelConfirm) {
            PoNote("Batalkan PO ini?", KC.warnLt, KC.warnDk)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                KButton("Tidak", { cancelConfirm = false }, Modifier.weight(1f), outline = true)
                KButton("Ya, batalkan", {
                    model.cancelPo(p)?.let { model.toastError(it) }
                    cancelConfirm = false
                }, Modifier.weight(1f), color = KC.danger)
            }
        }
        if (deleteConfirm) {
            PoNote("Hapus PO ini dari perangkat? Server menolaknya, jadi tidak ada data di server.", KC.warnLt, KC.warnDk)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                KButton("Tidak", { deleteConfirm = false }, Modifier.weight(1f), outline = true)
                KButton("Ya, hapus", {
                    model.deleteRejectedPo(p)
                    onBack()
                }, Modifier.weight(1f), color = KC.danger)
            }
        }

        VSpace(4)
        }

        // Bottom action bar.
        Column(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (canPickup) {
                pickupError?.let { PoNote(it, KC.dangerLt, Color(0xFFA31B1B)) }
                KButton(
                    if (saving) "Menyimpan\u2026" else "\uD83D\uDCE6 Ambil / Serahkan",
                    {
                        val path = pickupPath
                        if (!allChecked || path == null) {
                            pickupError = if (!allChecked) "Centang semua barang yang diserahkan." else "Lampirkan foto bukti pengambilan."
                        } else {
                            pickupError = null
                            saving = true
                            val err = model.pickupPo(p, path)
                            saving = false
                            if (err == null) submitted = true else pickupError = err
                        }
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !saving,
                    color = KC.blue,
                )
                if (!pickupReady && pickupError == null)
                    KText(
                        if (!allChecked && pickupPath == null) "Centang semua barang dan lampirkan foto bukti pengambilan."
                        else if (!allChecked) "Centang semua barang yang diserahkan."
                        else "Lampirkan foto bukti pengambilan.",
                        size = 11, color = KC.text3,
                    )
            }
            if (open && !createRejected) KButton(
                "\uD83D\uDCB3 Lunasi Sisa ${Fmt.rp(p.remaining)}",
                onPay,
                Modifier.fillMaxWidth(),
                color = KC.primary,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            KButton("", onAction, Modifier.weight(1f), outline = true)
            if (open && !createRejected) KButton("\u274c Batal", { cancelConfirm = true }, Modifier.weight(1f), outline = true)
            if (createRejected) KButton("\uD83D\uDDD1 Hapus dari perangkat", { deleteConfirm = true }, Modifier.weight(2f), outline = true)
            }
        }
    }
}
