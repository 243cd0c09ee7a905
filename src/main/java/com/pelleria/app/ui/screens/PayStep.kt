/*
 * Renders the payment step of checkout: the amount due from ui.totals(), a choice of cash, QRIS or
 * transfer, and a panel for the chosen method. The cash panel reads the typed amount, offers quick
 * amounts built by quickAmounts, and shows either the change or the shortfall. The non-cash panel
 * shows the store's QRIS image or bank account from StoreSettings, a unique-code toggle, and a
 * photo proof captured through a permission, then camera, then file flow. Every edit goes to
 * MainViewModel, and the screen only redraws from UiState and settings.
 */
package com.pelleria.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.pelleria.app.data.remote.StoreSettings
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.PaymentRules
import com.pelleria.app.ui.HSpace
import com.pelleria.app.ui.KButton
import com.pelleria.app.ui.KCard
import com.pelleria.app.ui.KSwitch
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.KTextField
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.UiState
import com.pelleria.app.ui.VSpace
import com.pelleria.app.ui.canPay
import com.pelleria.app.ui.totals
import com.pelleria.app.ui.theme.KC
import java.io.File

@Composable
fun PayStep(vm: MainViewModel, ui: UiState, settings: StoreSettings?) {
    val ctx = LocalContext.current
    // t supplies both total and unique; the big total card, the cash change math and the quick
    // amounts all read from this one value.
    val t = ui.totals()

    // Foto bukti pembayaran (transfer/QRIS). Flow: izin kamera -> buka app Kamera -> simpan file.
    var pendingFile by rememberSaveable { mutableStateOf<File?>(null) }
    // pendingFile lives in rememberSaveable so the target path survives activity recreation while
    // the camera app is in front. In the result callback, only a successful capture with a known
    // file reaches vm.onProofTaken; a cancelled or failed capture deletes the empty temp file.
    // pendingFile is cleared in both cases, so a stale path is never reused for the next shot.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = pendingFile
        if (ok && f != null) vm.onProofTaken(f) else f?.delete()
        pendingFile = null
    }

    // pendingFile is set before launch so the result callback can find the file. The camera app
    // gets a content URI rather than a raw path, because it writes into a file owned by this app.
    fun launchCamera() {
        val dir = File(ctx.cacheDir, "proofs")
        // The mkdirs result is ignored because it is also false when the folder already exists;
        // createTempFile only needs the folder to be present.
        dir.mkdirs()
        // createTempFile inserts random characters between the prefix and the suffix, so repeated
        // shots never overwrite each other.
        val f = File.createTempFile("proof_", ".jpg", dir)
        pendingFile = f
        // The authority must equal the FileProvider authority registered for this package, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", f)
        try {
            // launch throws when no activity can handle the capture intent. The catch removes the
            // temp file and resets pendingFile, so no orphan file or stale state is left behind.
            takePicture.launch(uri)
        } catch (e: Exception) {
            // Tidak ada aplikasi kamera yang bisa menangani intent
            f.delete()
            pendingFile = null
            Toast.makeText(ctx, "Aplikasi kamera tidak ditemukan di perangkat ini", Toast.LENGTH_LONG).show()
        }
    }

    // A denied permission does nothing here, and the user can tap again to be asked again.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera()
    }

    // Shared entry point for the first photo and for the retake button; it skips the prompt when
    // camera permission is already granted.
    fun takeProof() {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) launchCamera()
        else permLauncher.launch(Manifest.permission.CAMERA)
    }

    // The scrolling body takes weight 1f of the height, which keeps the button row below it pinned
    // to the bottom.
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Total besar
            KCard(Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    KText("Total yang harus dibayar", size = 12, color = KC.text2)
                    VSpace(4)
                    KText(Fmt.rp(t.total), size = 30, weight = FontWeight.ExtraBold, color = KC.accent, maxLines = 1)
                    // The unique-code note appears only when totals() reports a positive unique
                    // amount.
                    if (t.unique > 0) KText("termasuk kode unik ${t.unique}", size = 11, color = KC.text2)
                }
            }

            // Metode bayar
            KCard(Modifier.fillMaxWidth()) {
                KText("Metode pembayaran", weight = FontWeight.Bold, size = 13, maxLines = 1)
                VSpace(10)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The method is a plain string, and a card is highlighted only when its key
                    // equals ui.method exactly.
                    MethodCard("💵", "Tunai", ui.method == "cash", Modifier.weight(1f)) { vm.setMethod("cash") }
                    MethodCard("📱", "QRIS", ui.method == "qris", Modifier.weight(1f)) { vm.setMethod("qris") }
                    MethodCard("🏦", "Transfer", ui.method == "transfer", Modifier.weight(1f)) { vm.setMethod("transfer") }
                }
            }

            // Panel tunai
            if (ui.method == "cash") {
                // Empty or non-numeric text counts as 0.0, so the change row still has a number to
                // show while the field is blank.
                val paid = ui.paidText.toDoubleOrNull() ?: 0.0
                val diff = paid - t.total
                KCard(Modifier.fillMaxWidth()) {
                    KText("Uang diterima", weight = FontWeight.Bold, size = 13, maxLines = 1)
                    VSpace(10)
                    KTextField(ui.paidText, vm::setPaidText, modifier = Modifier.fillMaxWidth(), placeholder = "0", size = 22, radius = 12, keyboardType = KeyboardType.Number, textAlign = TextAlign.End, money = true, bold = true)
                    VSpace(8)
                    // Tombol nominal cepat, grid 3 kolom
                    quickAmounts(t.total).chunked(3).forEach { row ->
                        Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            row.forEach { a ->
                                val isPas = a == t.total
                                // isPas uses exact Double equality, which matches because
                                // quickAmounts puts total into its set unchanged. Tapping any
                                // button passes that amount to vm.quickPay.
                                Box(
                                    Modifier.weight(1f).clip(RoundedCornerShape(9.dp)).background(Color.White)
                                        .border(1.5.dp, if (isPas) KC.primary else KC.border, RoundedCornerShape(9.dp))
                                        .clickable { vm.quickPay(a) }.padding(vertical = 10.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    KText(if (isPas) "Uang pas" else Fmt.num(a), size = 12, weight = FontWeight.Bold, color = if (isPas) KC.primaryDk else KC.text, maxLines = 1)
                                }
                            }
                            // Short rows are padded with empty weighted boxes so their buttons
                            // keep one-third width. For example, five amounts give a second row of
                            // two buttons plus one spacer.
                            repeat(3 - row.size) { Box(Modifier.weight(1f)) }
                        }
                    }
                    // A shortfall is flagged only when something was entered and it is below the
                    // total. With a total of 47,500, paying 50,000 gives diff 2,500 (change),
                    // while paying 40,000 gives diff -7,500 (shortfall 7,500).
                    val over = paid > 0 && diff < 0
                    Row(
                        Modifier.padding(top = 4.dp).fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .background(if (over) KC.dangerLt else KC.successLt).padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
                    ) {
                        KText(if (over) "Kurang" else "Kembalian", size = 13, weight = FontWeight.Bold, color = if (over) Color(0xFFA31B1B) else KC.primaryDk)
                        // abs shows a shortfall as a positive amount. With nothing paid the row
                        // shows 0 rather than the whole total as a shortfall.
                        KText(Fmt.rp(if (paid > 0) kotlin.math.abs(diff) else 0.0), size = 16, weight = FontWeight.ExtraBold, color = if (over) Color(0xFFA31B1B) else KC.primaryDk, maxLines = 1)
                    }
                }
            } else {
                // QRIS / Transfer
                KCard(Modifier.fillMaxWidth()) {
                    // This branch serves every method except cash; inside it, any method other
                    // than "qris" renders as transfer.
                    KText(if (ui.method == "qris") "📱 QRIS" else "🏦 Transfer bank", weight = FontWeight.Bold, size = 13)
                    VSpace(10)
                    if (ui.method == "qris") {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(Modifier.size(200.dp).clip(RoundedCornerShape(10.dp)).border(1.5.dp, KC.border, RoundedCornerShape(10.dp)).background(Color.White), contentAlignment = Alignment.Center) {
                                // A null settings object and a blank image string both lead to the
                                // placeholder, because the safe call yields null and isNullOrBlank
                                // treats null as blank.
                                if (!settings?.qrisImage.isNullOrBlank()) {
                                    AsyncImage(settings?.qrisImage, "QRIS toko", contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize().padding(8.dp))
                                } else KText("QRIS belum diatur di admin", color = KC.text3, size = 12, modifier = Modifier.padding(16.dp), align = TextAlign.Center)
                            }
                            // The merchant name line and its spacing are skipped entirely when the
                            // name is blank.
                            if (!settings?.qrisName.isNullOrBlank()) { VSpace(6); KText(settings?.qrisName ?: "", size = 13, weight = FontWeight.Bold) }
                            VSpace(8)
                            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp)).background(KC.blueLt).padding(10.dp)) {
                                KText("QRIS statis dari pengaturan toko. QRIS dinamis (Midtrans) butuh internet dan belum ada di versi offline.", size = 11, color = KC.blueDk)
                            }
                        }
                    } else {
                        val tr = settings?.transfer
                        // Only the account number decides whether account details show; a missing
                        // bank name or holder name falls back to an empty string.
                        if (!tr?.accountNumber.isNullOrBlank()) {
                            KText(tr?.bankName ?: "", color = KC.text3, size = 12)
                            KText(tr?.accountNumber ?: "", weight = FontWeight.ExtraBold, size = 22, color = KC.primary, maxLines = 1)
                            KText("a.n. ${tr?.accountName ?: ""}", size = 13, weight = FontWeight.SemiBold)
                            if (!tr?.notes.isNullOrBlank()) { VSpace(6); KText(tr?.notes ?: "", size = 11, color = KC.text3) }
                        } else KText("Rekening tujuan belum diatur di admin", color = KC.text3, size = 12)
                    }
                    VSpace(12)
                    // Toggle kode unik
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(KC.bg).padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            KText("Kode unik", weight = FontWeight.SemiBold, size = 13, maxLines = 1)
                            KText("Tambah 2 digit ke total agar mudah dicocokkan", color = KC.text3, size = 11)
                        }
                        // The switch only signals the view model; the changed total reaches the
                        // screen through ui.totals() on the next recomposition.
                        KSwitch(ui.uniqueOn, { vm.toggleUnique() })
                    }
                    VSpace(12)
                    // ── Foto bukti pembayaran ──
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        KText("📎 Bukti pembayaran", weight = FontWeight.Bold, size = 13, maxLines = 1)
                        HSpace(6)
                        // PaymentRules.proofRequired picks the badge colour, the badge text and
                        // the hint below, so all three stay in agreement for a given method.
                        Box(Modifier.clip(RoundedCornerShape(4.dp)).background(if (PaymentRules.proofRequired(ui.method)) Color(0xFFFCE8E8) else KC.bg).padding(horizontal = 6.dp, vertical = 2.dp)) {
                            KText(if (PaymentRules.proofRequired(ui.method)) "WAJIB" else "OPSIONAL", size = 10, weight = FontWeight.Bold, color = if (PaymentRules.proofRequired(ui.method)) KC.danger else KC.text2)
                        }
                    }
                    VSpace(8)
                    val proof = ui.proofPath
                    // With no proofPath the tappable capture prompt shows. Otherwise a thumbnail
                    // is loaded straight from the stored file path.
                    if (proof == null) {
                        val cs = RoundedCornerShape(12.dp)
                        Column(
                            Modifier.fillMaxWidth().clip(cs).border(2.dp, Color(0xFFC9CFDB), cs)
                                .clickable { takeProof() }
                                .padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            KText("📷", size = 24)
                            KText("Foto bukti " + if (ui.method == "qris") "QRIS" else "transfer", size = 13, weight = FontWeight.SemiBold, color = KC.text2)
                            KText(if (PaymentRules.proofRequired(ui.method)) "Tap untuk membuka kamera" else "Tap untuk membuka kamera, atau lewati", size = 11, color = KC.text3)
                        }
                    } else {
                        val f = File(proof)
                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(KC.successLt).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            AsyncImage(f, "Bukti pembayaran", contentScale = ContentScale.Crop, modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)))
                            HSpace(12)
                            Column(Modifier.weight(1f)) {
                                KText("✅ Bukti terlampir", weight = FontWeight.Bold, size = 13, color = KC.primaryDk, maxLines = 1)
                                KText("Tersimpan di perangkat, ikut terkirim saat sinkron", size = 11, color = KC.primaryDk)
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                // Retake goes through takeProof again, so it gets the permission
                                // check and a new temp file. This screen does not delete the
                                // earlier photo itself.
                                Box(Modifier.clickable { takeProof() }.padding(4.dp)) { KText("Ulangi", color = KC.blue, size = 12, weight = FontWeight.Bold, maxLines = 1) }
                                // Removing the proof is left entirely to vm.removeProof; the
                                // prompt returns once proofPath becomes null.
                                Box(Modifier.clickable { vm.removeProof() }.padding(4.dp)) { KText("Hapus", color = KC.danger, size = 12, weight = FontWeight.Bold, maxLines = 1) }
                            }
                        }
                    }
                    VSpace(10)
                    KText("Pastikan pembayaran sudah diterima sebelum menekan Proses pembayaran.", size = 12, color = KC.text2)
                }
            }
        }

        // Sticky bawah: Kembali + Proses pembayaran
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 14.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Back jumps straight to step 2 through the view model rather than popping a
            // navigation stack.
            KButton("‹ Kembali", { vm.goStep(2) }, outlined = true)
            // ui.canPay() only sets KButton's primary flag; the click handler calls vm.pay() in
            // every state.
            KButton("Proses pembayaran", { vm.pay() }, modifier = Modifier.weight(1f), primary = ui.canPay(), color = KC.primary)
        }
    }
}

/** Nominal cepat: uang pas + pembulatan ke atas. */
private fun quickAmounts(total: Double): List<Double> {
    // A sorted set keeps values ascending and drops duplicates. Since every added value is at
    // least total, total itself is always the first entry and becomes the exact-amount button.
    val r = sortedSetOf(total)
    val steps = doubleArrayOf(5000.0, 10000.0, 50000.0, 100000.0)
    // Each step rounds total up to its next multiple, and a total already on a multiple stays
    // equal to itself and merges into total. For 47,500, the steps 5,000, 10,000 and 50,000 all
    // give 50,000, and the 100,000 step gives 100,000.
    for (s in steps) { val c = Math.ceil(total / s) * s; if (c >= total) r.add(c) }
    // The 50,000 and 100,000 notes are offered as they are, but only when they are not below the
    // total.
    for (s in listOf(50000.0, 100000.0)) if (s >= total) r.add(s)
    // At most six values are kept, which fills at most two rows of three. For a total of 12,300
    // the result is 12,300, 15,000, 20,000, 50,000 and 100,000.
    return r.take(6)
}

/** Icon + label kecil, pilihan metode. */
@Composable
private fun MethodCard(ico: String, label: String, active: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // One shape object is shared by the clip and the border so both follow the same corners. The
    // active state changes only the colours, and the whole card is the click target.
    val cs = RoundedCornerShape(12.dp)
    Column(
        modifier.clip(cs).background(if (active) KC.successLt else Color.White)
            .border(1.5.dp, if (active) KC.primary else KC.border, cs)
            .clickable(onClick = onClick).padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        KText(ico, size = 22)
        KText(label, weight = FontWeight.Bold, size = 12, color = if (active) KC.primaryDk else KC.text)
    }
}
