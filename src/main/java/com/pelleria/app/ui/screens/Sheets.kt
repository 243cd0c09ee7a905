package com.pelleria.app.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelleria.app.data.SessionState
import com.pelleria.app.data.local.KasSessionEntity
import com.pelleria.app.data.local.TrxStatus
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.KasCategories
import com.pelleria.app.domain.KasMath
import com.pelleria.app.domain.KasSummary
import com.pelleria.app.domain.StockBook
import com.pelleria.app.print.PrinterState
import com.pelleria.app.sync.SyncState
import com.pelleria.app.ui.HLine
import com.pelleria.app.ui.HSpace
import com.pelleria.app.ui.KButton
import com.pelleria.app.ui.KCard
import com.pelleria.app.ui.KSheet
import com.pelleria.app.ui.KSwitch
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.KTextField
import com.pelleria.app.ui.KasExt
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.Pill
import com.pelleria.app.ui.Sheet
import com.pelleria.app.ui.UiState
import com.pelleria.app.ui.VSpace
import com.pelleria.app.ui.theme.KC

/**
 * Semua sheet layar kasir. Urutan gambar: isian buka kas paling bawah (sheet lain yang dibuka
 * menutupinya), lalu sheet yang dinamai [UiState.sheet], lalu laporan kas paling atas.
 */
@Composable
fun Sheets(
    model: MainViewModel, ui: UiState, cat: Catalog, stock: StockBook, session: SessionState,
    online: Boolean, sync: SyncState, pending: Int,
) {
    // The prompt below appears only once the active kas has loaded and holds no session, so a kas
    // still being read does not show it.
    val kas by model.activeKas.collectAsStateWithLifecycle()
    // Berjualan butuh kas terbuka: selama belum ada kas dan view model memintanya, isian buka kas tampil.
    if (ui.showOpenKas && kas.loaded && kas.session == null) OpenKasPrompt(model, ui, online)

    // Binding the sheet to s lets the Variant and Bundle branches read their productId and
    // variantId without casts.
    when (val s = ui.sheet) {
        Sheet.None -> Unit
        Sheet.Menu -> KSheet({ model.closeSheet() }) { MenuContentLambda(model, ui, cat, stock, session, online, sync, pending).invoke() }
        Sheet.Sync -> KSheet({ model.closeSheet() }) { SyncContentLambda(model, ui, cat, stock, session, online, sync, pending).invoke() }
        // Dismissing this sheet goes through the same action as its Batal button.
        Sheet.Logout -> KSheet(CloseLogoutDialogAction(model)::invoke) { LogoutContent(model, online, pending) }
        Sheet.Printer -> KSheet({ model.closeSheet() }) { PrinterContent(model, session) }
        Sheet.CloseKas -> KSheet({ model.closeSheet() }) { CloseKasContent(model, ui) }
        Sheet.KasEntry -> KSheet({ model.closeSheet() }) { KasEntryContent(model) }
        // Retur gets the expected drawer balance from the server summary when there is one, else
        // the open kas's opening balance, else 0. Example: no summary yet and an opening balance
        // of 200000 passes 200000.
        Sheet.Retur -> {
            val summary by model.kasSummary.collectAsStateWithLifecycle()
            ReturSheet(model, summary?.expected ?: kas.session?.openingBalance ?: 0.0)
        }
        Sheet.Opname -> {
            val system by model.systemStock.collectAsStateWithLifecycle()
            // An empty name is passed when the session has no user.
            OpnameSheet(model, cat, system, session.user?.name ?: "")
        }
        // Po, OnlineOrder, Retur and Opname are not wrapped in KSheet here; they get only the
        // model and their own arguments.
        Sheet.Po -> PoSheet(model, true) { model.closeSheet() }
        Sheet.OnlineOrder -> OnlineOrderSheet(model)
        is Sheet.Variant -> KSheet({ model.closeSheet() }) { VariantContentLambda(model, ui, cat, stock, s.productId).invoke() }
        is Sheet.BundleVariant -> KSheet({ model.closeSheet() }) { VariantContentLambda(model, ui, cat, stock, s.productId).invoke() }
        is Sheet.Bundle -> KSheet({ model.closeSheet() }) { BundleContentLambda(model, ui, cat, stock, s.productId, s.variantId).invoke() }
    }

    // Drawn last so it sits on top. It shows whenever ui.kasReview is set, whatever ui.sheet
    // holds.
    ui.kasReview?.let { k -> KasReview(model, k) }
}

// --- menu ---
@Composable
fun MenuContent(
    vm: MainViewModel, ui: UiState, cat: Catalog, stock: StockBook, session: SessionState,
    online: Boolean, sync: SyncState, pending: Int,
) {
    val kas by vm.activeKas.collectAsStateWithLifecycle()
    val lastClosed by vm.lastClosedKas.collectAsStateWithLifecycle()
    // The kas-only rows (entry, close, retur) appear only while a kas session is open; retur also
    // needs canRetur.
    val kasOpen = kas.session != null
    SheetTitle("Menu")
    KText("${session.store?.name ?: ""} · ${session.user?.name ?: ""}", size = 12, color = KC.text2, maxLines = 1)
    VSpace(8)
    if (kasOpen) {
        MenuRow("💵", "Kas masuk / keluar", "Catat uang masuk atau keluar laci") { vm.openSheet(Sheet.KasEntry) }
        MenuRow("🔒", "Tutup kas", "Hitung uang laci dan tutup shift") { vm.openSheet(Sheet.CloseKas) }
        if (session.canRetur) MenuRow("↩", "Retur penjualan", "Kembalikan barang dari transaksi") { vm.openSheet(Sheet.Retur) }
    }
    if (session.canOpname) MenuRow("📦", "Stock opname", "Hitung stok fisik") { vm.openSheet(Sheet.Opname) }
    if (session.canPo) MenuRow("📝", "Pre-order (PO)", "Pesanan dengan DP dan ambil nanti") { vm.openSheet(Sheet.Po) }
    if (session.canOo) MenuRow("🛍", "Order online", "Pesanan dari toko online") { vm.openSheet(Sheet.OnlineOrder) }
    // The subtitle falls back to "Belum dipilih" when the saved printer name is blank.
    MenuRow("🖨", "Printer", session.printerName.ifBlank { "Belum dipilih" }) { vm.openSheet(Sheet.Printer) }
    // The subtitle reads, for example, "3 menunggu · terakhir …", or "Sedang mengirim…" while a
    // sync runs.
    MenuRow("⟳", "Sinkronisasi",
        (if (sync.syncing) "Sedang mengirim…" else "$pending menunggu") + " · terakhir ${lastSyncLabel(session.lastSyncMs)}") {
        vm.openSheet(Sheet.Sync)
    }
    // The last report is offered only when no kas is open and the last closed kas has a stored
    // summary.
    if (!kasOpen && lastClosed?.summaryJson != null) {
        // The menu is closed first, so the report sheet is the only one left on screen.
        MenuRow("📄", "Laporan kas terakhir", null) { vm.closeSheet(); vm.showLastKasReport() }
    }
    val refresh = RefreshCatalogAction(vm)
    // The row stays listed offline; only its subtitle changes.
    MenuRow("🔄", "Perbarui katalog", if (online) "Unduh produk dan harga terbaru" else "Butuh koneksi internet", refresh::invoke)
    MenuRow("🚪", "Keluar", "Logout dari akun ini") { vm.openSheet(Sheet.Logout) }
}

// --- sinkronisasi ---
@Composable
fun SyncContent(
    vm: MainViewModel, ui: UiState, cat: Catalog, stock: StockBook, session: SessionState,
    online: Boolean, sync: SyncState, pending: Int,
) {
    val reviewCount by vm.reviewCount.collectAsStateWithLifecycle()
    val kasDirty by vm.kasDirtyCount.collectAsStateWithLifecycle()
    val outbox by vm.outbox.collectAsStateWithLifecycle()
    SheetTitle("⟳ Sinkronisasi")
    // Precedence: a running sync wins over online, and online wins over offline.
    KText(if (sync.syncing) "Sedang mengirim ke server…" else if (online) "Online" else "Offline — data dikirim saat internet kembali",
        size = 12, color = if (online || sync.syncing) KC.text2 else KC.warnDk)
    VSpace(10)
    KasRow("Menunggu dikirim", "$pending")
    KasRow("Ditolak server", "$reviewCount", color = if (reviewCount > 0) KC.warnDk else KC.text)
    // Hidden when no kas data is waiting.
    if (kasDirty > 0) KasRow("Data kas belum terkirim", "$kasDirty")
    KasRow("Terakhir sinkron", lastSyncLabel(session.lastSyncMs))
    sync.lastError?.let {
        VSpace(8)
        PoNote("⚠ $it", KC.dangerLt, KC.danger)
    }
    // Anything not SYNCED and not REVIEW counts as waiting, so any other status lands in the
    // waiting list. REVIEW rows go only to the rejected list.
    val waiting = outbox.filter { it.status != TrxStatus.SYNCED && it.status != TrxStatus.REVIEW }
    val rejected = outbox.filter { it.status == TrxStatus.REVIEW }
    if (rejected.isNotEmpty()) {
        VSpace(12)
        KText("Penjualan ditolak server", size = 13, weight = FontWeight.ExtraBold, color = KC.warnDk)
        KText("Perlu ditinjau pemilik toko.", size = 11, color = KC.text3)
        rejected.forEach { o ->
            TrxRow(o.serverInvoice ?: o.invoiceNo, "${Fmt.dmyHm(o.createdAtMs)} · ${Fmt.methodLabel(o.method)}", o.total, o.lastError)
        }
    }
    if (waiting.isNotEmpty()) {
        VSpace(12)
        KText("Penjualan belum terkirim", size = 13, weight = FontWeight.ExtraBold)
        waiting.forEach { o ->
            TrxRow(o.invoiceNo, "${Fmt.dmyHm(o.createdAtMs)} · ${Fmt.methodLabel(o.method)}", o.total, o.lastError)
        }
    }
    VSpace(14)
    val syncNow = SyncNowAction(vm)
    // While syncing the label changes and primary is off; the same action is passed either way.
    KButton(if (sync.syncing) "Mengirim…" else "Sinkronkan sekarang", syncNow::invoke, Modifier.fillMaxWidth(),
        primary = !sync.syncing, color = KC.primary)
}

@Composable
private fun TrxRow(invoice: String, sub: String, total: Double, error: String?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            KText(invoice, size = 12, weight = FontWeight.Bold, mono = true, maxLines = 1)
            KText(sub, size = 11, color = KC.text2, maxLines = 1)
            // The error line is added only for a non-blank message.
            if (!error.isNullOrBlank()) KText(error, size = 11, color = KC.warnDk)
        }
        KText(Fmt.rp(total), size = 12, weight = FontWeight.Bold, mono = true)
    }
    HLine()
}

// --- logout ---
@Composable
private fun LogoutContent(model: MainViewModel, online: Boolean, pending: Int) {
    SheetTitle("🚪 Keluar dari akun?")
    KText("Anda perlu login lagi untuk memakai aplikasi ini.", size = 13, color = KC.text2)
    // The warning shows only with pending items; offline adds a note that sending is not possible
    // now.
    if (pending > 0) {
        VSpace(10)
        PoNote("⚠️ Ada $pending transaksi belum terkirim. Aplikasi mencoba mengirimnya sebelum keluar" +
            (if (online) "" else " (sekarang offline)") +
            "; yang belum terkirim tetap tersimpan di perangkat dan dikirim setelah login lagi.", KC.warnLt, KC.warnDk)
    }
    VSpace(14)
    val cancel = CloseLogoutDialogAction(model)
    val logout = LogoutAction(model)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        KButton("Batal", cancel::invoke, Modifier.weight(1f), outlined = true)
        KButton("Keluar", logout::invoke, Modifier.weight(1f), color = KC.danger)
    }
}

// --- printer ---
@Composable
private fun PrinterContent(model: MainViewModel, session: SessionState) {
    val state by model.printerState.collectAsStateWithLifecycle()
    // Daftar printer dibaca ulang setelah izin Bluetooth diberikan.
    var reload by remember { mutableIntStateOf(0) }
    val allowed = remember(reload) { model.hasBluetoothPermission() }
    val devices = remember(reload) { model.bondedPrinters() }
    // Any permission result, granted or not, bumps reload.
    val requestBt = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { reload++ }
    SheetTitle("🖨 Printer")
    // Idle is split in two: no saved address reads as no printer chosen, and a saved address reads
    // as not connected.
    val (label, fg) = when (val st = state) {
        PrinterState.Idle -> (if (session.printerAddress.isEmpty()) "Belum ada printer dipilih" else "Tidak tersambung") to KC.text2
        PrinterState.Connecting -> "Menyambungkan…" to KC.blueDk
        is PrinterState.Connected -> "✓ Tersambung ke ${st.name}" to KC.primaryDk
        is PrinterState.Failed -> "⚠ ${st.reason}" to KC.danger
    }
    KText(label, size = 13, weight = FontWeight.SemiBold, color = fg)
    VSpace(10)
    if (!allowed) {
        PoNote("Izin Bluetooth diperlukan untuk melihat dan memakai printer.", KC.blueLt, KC.blueDk)
        VSpace(8)
        KButton("Izinkan Bluetooth", { requestBt.launch(Manifest.permission.BLUETOOTH_CONNECT) }, Modifier.fillMaxWidth())
        VSpace(10)
    }
    KText("Printer terpasang (paired)", size = 12, weight = FontWeight.Bold, color = KC.text3, upper = true)
    // The empty-list hint is shown only with permission. Without it, the permission note above is
    // shown instead.
    if (allowed && devices.isEmpty()) {
        KText("Belum ada printer yang dipasangkan. Pasangkan printer lewat pengaturan Bluetooth perangkat.",
            size = 12, color = KC.text3, modifier = Modifier.padding(vertical = 10.dp))
    }
    devices.forEach { d ->
        val on = d.address == session.printerAddress
        Row(Modifier.fillMaxWidth().clickable { model.selectPrinter(d) }.padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                KText(d.name, size = 14, weight = FontWeight.Bold, maxLines = 1)
                KText(d.address, size = 11, color = KC.text3, mono = true)
            }
            if (on) KText("✓ Dipilih", size = 12, weight = FontWeight.Bold, color = KC.primary)
        }
        HLine()
    }
    VSpace(12)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            KText("Tetap tersambung", size = 14, weight = FontWeight.Bold)
            KText("Cetak lebih cepat; baterai sedikit lebih boros.", size = 11, color = KC.text3)
        }
        // The switch passes the opposite of the saved value, so each tap flips it.
        KSwitch(session.printerKeep) { model.setPrinterKeep(!session.printerKeep) }
    }
    VSpace(14)
    val test = TestPrintAction(model)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        KButton("Sambung ulang", { model.reconnectPrinter() }, Modifier.weight(1f), outlined = true)
        KButton("Tes cetak", test::invoke, Modifier.weight(1f), color = KC.primary)
    }
}

// --- tutup kas ---
@Composable
private fun CloseKasContent(model: MainViewModel, ui: UiState) {
    val kas by model.activeKas.collectAsStateWithLifecycle()
    val summary by model.kasSummary.collectAsStateWithLifecycle()
    val local by model.kasLocalSummary.collectAsStateWithLifecycle()
    var counted by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    val s = kas.session
    SheetTitle("🔒 Tutup kas")
    // Returns early with no open kas, so the effect and fields below only run for a real session.
    if (s == null) {
        KText("Tidak ada kas yang terbuka.", size = 13, color = KC.text3); return
    }
    // Transaksi dari web/perangkat lain dicek sekali saat sheet dibuka.
    LaunchedEffect(s.uuid) { model.loadKasExternal() }
    KText("Dibuka ${Fmt.dmyHm(s.openedAtMs)} oleh ${s.cashier}", size = 12, color = KC.text2)
    VSpace(10)
    // The server summary is preferred; the device-only summary is used until or unless one exists.
    val sum = summary ?: local
    if (sum != null) KasSummaryCard(sum)
    VSpace(8)
    // Idle shows nothing; only Unavailable offers a retry button.
    when (val e = ui.kasExt) {
        KasExt.Idle -> Unit
        KasExt.Loading -> PoNote("⏳ Memeriksa transaksi dari web/perangkat lain…", KC.blueLt, KC.blueDk)
        is KasExt.Ready -> PoNote("✓ Sudah termasuk transaksi dari web/perangkat lain.", KC.successLt, KC.primaryDk)
        is KasExt.Cached -> PoNote("Data server per ${Fmt.hm(e.atMs)} (${e.reason}).", KC.warnLt, KC.warnDk)
        is KasExt.Unavailable -> {
            PoNote("Server tidak dicek (${e.reason}): hanya transaksi perangkat ini.", KC.warnLt, KC.warnDk)
            VSpace(6)
            KButton("Cek ulang", { model.loadKasExternal() }, Modifier.fillMaxWidth(), outlined = true, padV = 9)
        }
    }
    val l = local
    // Shown only when both summaries exist and disagree. Example: server expects 1250000 and this
    // device alone 1100000, so this line shows 1100000.
    if (l != null && sum != null && l.expected != sum.expected) {
        VSpace(4)
        KText("Dari perangkat ini saja: saldo seharusnya ${Fmt.rp(l.expected)}", size = 11, color = KC.text3)
    }
    VSpace(12)
    KText("Saldo fisik (hitung uang di laci)", size = 12, weight = FontWeight.Bold, color = KC.text2)
    VSpace(4)
    // Non-digits are stripped, so typing "1.500" keeps "1500"; anything past 12 digits is cut.
    KTextField(counted, { v -> counted = v.filter { it.isDigit() }.take(12) }, Modifier.fillMaxWidth(), "0",
        keyboardType = KeyboardType.Number, money = true, mono = true, bold = true)
    val countedVal = counted.toDoubleOrNull()
    // The difference is shown only once a count is typed and some summary is present.
    if (countedVal != null && sum != null) {
        VSpace(4)
        KasDiffText(KasMath.difference(countedVal, sum.expected))
    }
    VSpace(10)
    KTextField(notes, { notes = it.take(200) }, Modifier.fillMaxWidth(), "Catatan (opsional)", size = 14)
    VSpace(14)
    // With no count the click does nothing. The counted value and notes go to closeKas, which owns
    // closing and the busy flag.
    KButton(if (ui.closeBusy) "Menutup…" else "Tutup kas", { countedVal?.let { model.closeKas(it, notes) } },
        Modifier.fillMaxWidth(), primary = countedVal != null && !ui.closeBusy, color = KC.danger)
}

@Composable
private fun KasSummaryCard(s: KasSummary) {
    KCard(Modifier.fillMaxWidth(), pad = 12.dp) {
        KasRow("Saldo awal", Fmt.rp(s.openingBalance))
        KasRow("Penjualan tunai (${s.cashCount})", Fmt.rp(s.cashSales))
        KasRow("QRIS (${s.qrisCount})", Fmt.rp(s.qrisSales))
        KasRow("Transfer (${s.transferCount})", Fmt.rp(s.transferSales))
        // Retur, kas-in and kas-out rows appear only when non-zero; the outgoing ones are prefixed
        // with a minus.
        if (s.returAll > 0) KasRow("Retur (${s.returCount})", "-" + Fmt.rp(s.returAll))
        if (s.kasIn > 0) KasRow("Kas masuk", Fmt.rp(s.kasIn))
        if (s.kasOut > 0) KasRow("Kas keluar", "-" + Fmt.rp(s.kasOut))
        VSpace(4); HLine(); VSpace(4)
        KasRow("Saldo seharusnya di laci", Fmt.rp(s.expected), bold = true, color = KC.primaryDk)
    }
}

// --- kas masuk / keluar ---
@Composable
private fun KasEntryContent(model: MainViewModel) {
    val summary by model.kasSummary.collectAsStateWithLifecycle()
    val entries by model.kasEntries.collectAsStateWithLifecycle()
    // The form opens as a cash-out entry with the operasional category.
    var type by remember { mutableStateOf("out") }
    var amount by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("operasional") }
    var notes by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    SheetTitle("💵 Kas masuk / keluar")
    summary?.let { KText("Saldo laci saat ini ${Fmt.rp(it.expected)}", size = 12, color = KC.text2, mono = true) }
    VSpace(10)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Switching type resets the category to that type's default and clears any error.
        Pill("Kas keluar", type == "out") { type = "out"; category = "operasional"; error = null }
        Pill("Kas masuk", type == "in") { type = "in"; category = "setoran"; error = null }
    }
    VSpace(10)
    KTextField(amount, { v -> amount = v.filter { it.isDigit() }.take(12); error = null }, Modifier.fillMaxWidth(), "Nominal",
        keyboardType = KeyboardType.Number, money = true, mono = true, bold = true)
    VSpace(10)
    KText("Kategori", size = 12, weight = FontWeight.Bold, color = KC.text2)
    VSpace(4)
    // Categories are laid out three per row, so 7 categories give rows of 3, 3 and 1. The list is
    // the same for both types.
    KasCategories.ALL.chunked(3).forEach { row ->
        Row(Modifier.padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            row.forEach { (code, label) -> Pill(label, category == code) { category = code } }
        }
    }
    VSpace(4)
    KTextField(notes, { notes = it.take(200) }, Modifier.fillMaxWidth(), "Keterangan (opsional)", size = 14)
    error?.let { VSpace(8); PoNote(it, KC.dangerLt, KC.danger) }
    VSpace(14)
    KButton(if (type == "in") "Simpan kas masuk" else "Simpan kas keluar", {
        // An empty amount is sent as 0.0; addKasEntry decides validity and returns an error text
        // or null. Null closes the sheet, and text is shown above the button.
        val err = model.addKasEntry(type, amount.toDoubleOrNull() ?: 0.0, category, notes)
        if (err == null) model.closeSheet() else error = err
    }, Modifier.fillMaxWidth(), color = if (type == "in") KC.primary else KC.danger)
    if (entries.isNotEmpty()) {
        VSpace(14)
        KText("Catatan kas shift ini", size = 12, weight = FontWeight.Bold, color = KC.text3, upper = true)
        entries.forEach { e ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    KText(KasCategories.label(e.category) + (if (e.notes.isNotBlank()) " · ${e.notes}" else ""), size = 12, maxLines = 1)
                    KText(Fmt.hm(e.createdAtMs), size = 11, color = KC.text3)
                }
                // Only type "in" is shown as incoming; any other type gets the minus sign and the
                // danger colour.
                KText((if (e.type == "in") "+" else "-") + Fmt.rp(e.amount), size = 12, weight = FontWeight.Bold, mono = true,
                    color = if (e.type == "in") KC.primaryDk else KC.danger)
            }
            HLine()
        }
    }
}

// --- buka kas ---
@Composable
private fun OpenKasPrompt(model: MainViewModel, ui: UiState, online: Boolean) {
    var amount by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // Kas toko ini mungkin sudah dibuka di perangkat lain: dicek sekali saat isian tampil.
    LaunchedEffect(Unit) { model.tryAdoptKas() }
    // Dismissing clears the prompt flag instead of calling closeSheet, because the prompt is drawn
    // apart from ui.sheet.
    KSheet({ model.setOpenKasPrompt(false) }) {
        SheetTitle("🔓 Buka kas")
        KText("Masukkan saldo awal (uang di laci) sebelum memulai transaksi.", size = 13, color = KC.text2)
        VSpace(10)
        if (ui.kasChecking) {
            PoNote("⏳ Memeriksa apakah kas toko ini sudah dibuka di perangkat lain…", KC.blueLt, KC.blueDk)
            VSpace(8)
        }
        KTextField(amount, { v -> amount = v.filter { it.isDigit() }.take(12) }, Modifier.fillMaxWidth(), "Saldo awal",
            keyboardType = KeyboardType.Number, money = true, mono = true, bold = true)
        VSpace(8)
        KTextField(notes, { notes = it.take(200) }, Modifier.fillMaxWidth(), "Catatan (opsional)", size = 14)
        if (!online) {
            VSpace(8)
            KText("Offline: kas tetap bisa dibuka dan digabung saat online bila sudah dibuka di perangkat lain.",
                size = 11, color = KC.text3)
        }
        VSpace(14)
        // An empty field gives null, so the click does nothing. Primary is also off while the
        // adopt check runs.
        val value = amount.toDoubleOrNull()
        KButton("Buka kas", { value?.let { model.openKas(it, notes) } }, Modifier.fillMaxWidth(),
            primary = value != null && !ui.kasChecking, color = KC.primary, size = 15, padV = 14)
    }
}

// --- laporan kas ---
@Composable
private fun KasReview(model: MainViewModel, k: KasSessionEntity) {
    // Built once per kas entity. Null means the kas has no stored summary, and the message below
    // is shown instead.
    val lines = remember(k) { model.kasReportLines(k) }
    // After the permission dialog, the report prints only when access was granted.
    val requestBt = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.printKasReport(k)
    }
    KSheet(KasReviewClose(model)) {
        SheetTitle("📄 Laporan kas")
        VSpace(8)
        if (lines == null) {
            KText("Ringkasan kas ini tidak tersedia.", size = 13, color = KC.text3)
        } else {
            KCard(Modifier.fillMaxWidth(), pad = 14.dp) {
                lines.forEach { line ->
                    KText(line.text.ifEmpty { " " }, Modifier.fillMaxWidth(), size = 11,
                        weight = if (line.bold) FontWeight.ExtraBold else FontWeight.Medium, mono = true,
                        align = if (line.align == 1) TextAlign.Center else TextAlign.Start)
                }
            }
        }
        VSpace(14)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Without Bluetooth permission the first tap only asks for it, and printing follows
            // from the launcher result.
            KButton("🖨 Cetak", {
                if (!model.hasBluetoothPermission()) requestBt.launch(Manifest.permission.BLUETOOTH_CONNECT)
                else model.printKasReport(k)
            }, Modifier.weight(1f), primary = lines != null, outlined = true)
            KButton("Selesai", KasReviewDone(model), Modifier.weight(1f), color = KC.primary)
        }
        VSpace(8)
        KButton("Keluar dari akun", KasReviewLogout(model), Modifier.fillMaxWidth(), outlined = true, padV = 11)
    }
}

// --- kecil ---
@Composable
private fun SheetTitle(text: String) {
    // Marked as a heading in semantics so accessibility services can jump between sheet titles.
    KText(text, size = 17, weight = FontWeight.ExtraBold, modifier = Modifier.semantics { heading() })
}

@Composable
private fun MenuRow(icon: String, label: String, sub: String?, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.clip(RoundedCornerShape(9.dp)).background(KC.bg).padding(horizontal = 8.dp, vertical = 4.dp)) {
            KText(icon, size = 16)
        }
        HSpace(12)
        Column(Modifier.weight(1f)) {
            KText(label, size = 14, weight = FontWeight.Bold)
            // A null subtitle leaves the row with a single line.
            if (sub != null) KText(sub, size = 11, color = KC.text3, maxLines = 1)
        }
        KText("›", size = 18, color = KC.text3)
    }
    HLine()
}

@Composable
private fun KasRow(label: String, value: String, bold: Boolean = false, color: Color = KC.text) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        // The label always uses text2; the color argument only tints the value.
        KText(label, Modifier.weight(1f), size = 13, weight = if (bold) FontWeight.ExtraBold else FontWeight.Medium, color = KC.text2)
        KText(value, size = 13, weight = if (bold) FontWeight.ExtraBold else FontWeight.SemiBold, color = color, mono = true)
    }
}
