/*
 * Runs the purchase-order sheet: a full-screen Compose flow to list, create, inspect, pay off,
 * hand over and print POs, built on MainViewModel flows and actions. PoContent holds one PoView
 * value and switches screens by replacing it. Each screen gets callbacks that set the next view
 * instead of navigating itself. Screens collect the PO, its items and its ops from flows keyed on
 * the PO uuid, and most writes go through view-model calls that return an error message or null.
 * PoPayPanel serves both the down payment of a new PO and the settlement screen, and StrukBox
 * serves both receipt views.
 */
package com.pelleria.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.pelleria.app.R
import com.pelleria.app.data.PoListItem
import com.pelleria.app.data.SessionState
import com.pelleria.app.data.local.CategoryEntity
import com.pelleria.app.data.local.CouponEntity
import com.pelleria.app.data.local.PoEntity
import com.pelleria.app.data.local.PoItemEntity
import com.pelleria.app.data.local.PoOpEntity
import com.pelleria.app.data.local.ProductEntity
import com.pelleria.app.data.local.VariantEntity
import com.pelleria.app.data.remote.StoreSettings
import com.pelleria.app.domain.CartLine
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.CouponEngine
import com.pelleria.app.domain.CouponResult
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.PoLine
import com.pelleria.app.domain.PoMath
import com.pelleria.app.domain.PoStatus
import com.pelleria.app.domain.StockBook
import com.pelleria.app.domain.toCartLine
import com.pelleria.app.print.QrMatrix
import com.pelleria.app.print.RLine
import com.pelleria.app.ui.Chip
import com.pelleria.app.ui.HLine
import com.pelleria.app.ui.HSpace
import com.pelleria.app.ui.KButton
import com.pelleria.app.ui.KCard
import com.pelleria.app.ui.KFullScreen
import com.pelleria.app.ui.KSwitch
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.KTextField
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.PoPayDone
import com.pelleria.app.ui.Stepper
import com.pelleria.app.ui.Toast
import com.pelleria.app.ui.VSpace
import com.pelleria.app.ui.theme.KC
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * Each case names one screen of the sheet. The cases with a uuid say which PO the screen loads,
 * and PayStruk also carries the settlement result its receipt is printed from. Data objects and
 * data classes compare by value, which the back handler relies on when it tests the current view
 * against Home.
 */
sealed class PoView {
    data object Home : PoView()
    data object New : PoView()
    data class Detail(val uuid: String) : PoView()
    data class Struk(val uuid: String) : PoView()
    data class Pay(val uuid: String) : PoView()
    data class PayStruk(val done: PoPayDone, val uuid: String) : PoView()
}

/**
 * Composes nothing while closed, so PoContent and all its remembered screen state leave
 * composition, and the sheet always reopens on the PO list. The catalog, stock book and session
 * flows are collected here and passed down as plain values, so a change in any of them recomposes
 * the open screen.
 */
@Composable
fun PoSheet(model: MainViewModel, open: Boolean, onDismiss: () -> Unit) {
    if (!open) return
    KFullScreen(onDismiss) { PoContent(model, model.catalog.collectAsState().value, model.stock.collectAsState().value, model.sessionState.collectAsState().value) }
}

@Composable
private fun PoContent(model: MainViewModel, catalog: Catalog?, book: StockBook, state: SessionState) {
    // Held with remember rather than rememberSaveable, so the current screen is not restored after
    // the activity is recreated and the sheet starts again at Home.
    var view by remember { mutableStateOf<PoView>(PoView.Home) }
    var toast by remember { mutableStateOf<Toast?>(null) }
    // Keyed on Unit, so this collects for as long as the sheet stays open; each new event replaces
    // the toast on screen, which clears itself after 3.2 seconds.
    LaunchedEffect(Unit) { model.events.collectLatest { toast = it; delay(3_200); toast = null } }
    // Back from a receipt or payment screen returns to its PO detail; everything else returns home.
    BackHandler(view != PoView.Home) {
        view = when (val v = view) {
            is PoView.Pay -> PoView.Detail(v.uuid); is PoView.PayStruk -> PoView.Detail(v.uuid); is PoView.Struk -> PoView.Detail(v.uuid); else -> PoView.Home
        }
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // Each branch wires its screen's callbacks to the next view. Detail, Struk, Pay and
            // PayStruk all lead back to the Detail of the same uuid. A new PO, once saved, opens
            // straight on its receipt instead of returning to the list.
            when (val v = view) {
                is PoView.Home -> PoHome(model, { view = PoView.New }, { view = PoView.Detail(it) })
                is PoView.New -> PoNewFlow(model, catalog, book, state.store, { view = PoView.Home }, { view = PoView.Struk(it) })
                is PoView.Detail -> PoDetail(model, v.uuid, { view = PoView.Home }, { view = PoView.Struk(v.uuid) }, { view = PoView.Pay(v.uuid) })
                is PoView.Struk -> PoStrukView(model, v.uuid, { view = PoView.Detail(v.uuid) })
                is PoView.Pay -> PoPayView(model, state, v.uuid, { view = PoView.Detail(v.uuid) }, { view = PoView.PayStruk(it, v.uuid) })
                is PoView.PayStruk -> StrukBox(model, "🧾 Struk Pelunasan", model.poPayLines(v.done), { view = PoView.Detail(v.uuid) }, PoMath.qrCode(v.done.invoiceNo))
            }
        }
        // Placed after the Column inside the same Box, so the toast is drawn on top of the screen
        // below it.
        toast?.let { SheetToast(it) }
    }
}

/** A toast at the top of a full-screen sheet, over whichever of its screens is showing. */
@Composable
internal fun BoxScope.SheetToast(t: Toast) {
    // Errors use the danger colour and every other toast uses one fixed background; the text is
    // white and centred in both cases.
    Box(
        Modifier.align(Alignment.TopCenter).padding(horizontal = 16.dp, vertical = 4.dp).clip(RoundedCornerShape(12.dp))
            .background(if (t.error) KC.danger else Color(0xEB14142B)).padding(horizontal = 16.dp, vertical = 11.dp)
    ) { KText(t.msg, size = 13, weight = FontWeight.SemiBold, color = Color.White, align = TextAlign.Center) }
}

/**
 * Shows the PO list with status counts, a status filter row, free-text search and a QR scanner.
 * Tapping a card, or a scan that matches a PO, calls onPoCode with that PO's uuid, and the create
 * button calls onCreate. Rows come from model.poList and are filtered in memory, so typing or
 * switching filters never queries the database.
 */
@Composable
private fun PoHome(model: MainViewModel, onCreate: () -> Unit, onPoCode: (String) -> Unit) {
    val context = LocalContext.current
    val items by model.poList.collectAsStateWithLifecycle()
    var search by remember { mutableStateOf("") }
    // Holds "all" or one of the raw status strings stored on the PO, the same keys used in
    // statuses below.
    var status by remember { mutableStateOf("all") }
    // Status filter first, then the search text against PO number, customer name or invoice number.
    val filtered = remember(items, search, status) {
        // Search is a case-insensitive substring match. Typing " bu " becomes "bu" and keeps any
        // PO whose number, customer name or invoice number contains it. An empty query keeps every
        // row that passes the status filter.
        val q = search.trim().lowercase()
        items.filter { row ->
            (status == "all" || row.po.status == status) &&
                (q.isEmpty() || row.po.poNo.lowercase().contains(q) ||
                    row.po.customerName.lowercase().contains(q) ||
                    row.po.invoiceNo.lowercase().contains(q))
        }
    }
    // Blank or cancelled scans are ignored. A PO opens when the scanned text equals its uuid,
    // equals its PO number ignoring case, or matches its invoice number once PoMath.scanCode has
    // extracted the code; the first such row in the list wins. Otherwise the code goes into the
    // search box with the filter reset to all, so rows that contain it still show.
    val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
        val code = result.contents?.trim().orEmpty()
        if (code.isBlank()) return@rememberLauncherForActivityResult
        val exact = items.firstOrNull { it.po.uuid == code || PoMath.invoiceMatches(it.po.invoiceNo, PoMath.scanCode(code)) || it.po.poNo.equals(code, true) }
        if (exact != null) onPoCode(exact.po.uuid) else { status = "all"; search = code }
    }
    // Only launched when the camera permission is missing. A grant starts the scan at once; a
    // refusal does nothing.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startPoScan(scan)
    }
    // Pairs of filter key and chip label. The key also serves as the LazyRow item key, so each key
    // must be unique.
    val statuses = listOf("all" to "Semua", "pending" to "🕐 Pending", "dp_paid" to "💰 DP Dibayar", "completed" to "✅ Lunas", "picked_up" to "📦 Diambil", "cancelled" to "❌ Batal")

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                KText("🧾 Purchase Order", Modifier.weight(1f), 16, FontWeight.ExtraBold, maxLines = 1)
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(KC.bg)
                        .clickable { poScanClick(context, camera, scan) },
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painterResource(R.drawable.ic_scan_qr),
                        contentDescription = "Scan QR struk PO",
                        modifier = Modifier.size(26.dp)
                    )
                }
                HSpace(8)
                KButton("＋ Buat PO", onCreate, color = KC.primary, padV = 9, padH = 14, size = 13)
            }
            VSpace(10)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Counts come from the unfiltered list, so the tiles do not change with the search
                // or the filter. Cancelled POs have no tile of their own.
                Stat("Pending", items.count { it.po.status == "pending" }, KC.warn, Modifier.weight(1f))
                Stat("DP Dibayar", items.count { it.po.status == "dp_paid" }, KC.blue, Modifier.weight(1f))
                Stat("Lunas", items.count { it.po.status == "completed" }, KC.primaryDk, Modifier.weight(1f))
                Stat("Diambil", items.count { it.po.status == "picked_up" }, Color(0xFF5B21B6), Modifier.weight(1f))
            }
            VSpace(10)
            KTextField(search, { search = it }, Modifier.fillMaxWidth(), placeholder = "Cari no PO atau nama pelanggan…", size = 14, bg = KC.bg, padV = 9)
        }
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(statuses, key = { it.first }) { (key, label) ->
                val active = status == key
                Box(
                    Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(if (active) KC.primary else KC.bg)
                        .clickable { status = key }
                        .padding(horizontal = 12.dp, vertical = 7.dp)
                ) {
                    KText(label, size = 11, weight = FontWeight.SemiBold, color = if (active) Color.White else KC.gray)
                }
            }
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The empty message is added as its own item, so it shows whenever the filter and
            // search leave no rows, even if POs exist.
            if (filtered.isEmpty()) item { PoEmptyMessage() }
            // Keyed on uuid so each card keeps its identity as the filtered list changes.
            items(filtered, key = { it.po.uuid }) { row -> PoCard(row) { onPoCode(row.po.uuid) } }
        }
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The list refreshes through poList when the view model's data changes; the button
            // does not wait for the sync.
            KButton("🔄 Sinkronkan", model::syncNow, Modifier.weight(1f), outlined = true, padV = 9, size = 12)
            KButton("🌐 Versi web", { openPoWebPage(context) }, Modifier.weight(1f), outlined = true, padV = 9, size = 12)
        }
    }
}

/**
 * Handles a scanned PO QR: opens the PO when exactly one invoice matches,
 * otherwise filters the list by the code or reports that nothing was found.
 */
private fun handlePoScanResult(
  openPo: (String) -> Unit,
  vm: MainViewModel,
  items: State<List<PoListItem>>,
  filter: MutableState<String>,
  query: MutableState<String>,
  result: ScanIntentResult,
) {
  val code = PoMath.scanCode(result.contents ?: "")
  if (code.isNotEmpty()) {
    val matches = items.value.filter { PoMath.invoiceMatches(it.po.invoiceNo, code) }
    when {
      matches.size == 1 -> openPo(matches[0].po.uuid)
      matches.size > 1 -> {
        filter.value = "all"
        query.value = code
        vm.toastInfo("${matches.size} PO berkode $code \u2014 pilih dari daftar")
      }
      else -> vm.toastError(
        "PO berkode $code tidak ditemukan. Sinkronkan dulu bila PO dibuat di perangkat lain."
      )
    }
  }
}

/**
 * Limits the scanner to QR codes, turns off the beep and leaves orientation unlocked so the scan
 * screen can rotate with the device.
 */
private fun startPoScan(launcher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>) {
  launcher.launch(
    ScanOptions().setDesiredBarcodeFormats("QR_CODE")
      .setPrompt("Arahkan kamera ke QR di struk PO").setBeepEnabled(false).setOrientationLocked(false)
  )
}

/** Starts the scanner when camera permission is granted, otherwise requests it first. */
private fun poScanClick(
  context: Context,
  permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
) {
  // Checked on every tap, because the permission can be withdrawn between scans.
  if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
    startPoScan(scanLauncher)
  } else {
    permissionLauncher.launch(Manifest.permission.CAMERA)
  }
}

private fun openPoWebPage(context: Context) {
  // runCatching absorbs the failure when no app can handle the view intent, so the tap then does
  // nothing. FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
  // activity.
  runCatching {
    context.startActivity(
      Intent(Intent.ACTION_VIEW, Uri.parse("https://www.pos-app.example/store/po/"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
  }
}

/** Satu tile statistik kecil (label di atas, angka di bawah). */
@Composable
private fun Stat(label: String, value: Int, color: Color, modifier: Modifier) {
  Column(
    modifier = modifier.clip(RoundedCornerShape(12.dp))
      .background(KC.bg)
      .padding(vertical = 8.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    KText(label, size = 11, weight = FontWeight.SemiBold, color = color)
    KText(value.toString(), size = 18, weight = FontWeight.ExtraBold, color = color, upper = true)
  }
}

/** Pil status berwarna pudar. */
@Composable
private fun StatusBadge(status: String) {
  // Any status not listed, including cancelled, falls through to the danger colours. The badge
  // text comes from PoStatus.label, not from these keys.
  val (bg, fg) = when (status) {
    "pending" -> KC.warnLt to KC.warnDk
    "dp_paid" -> KC.blueLt to KC.blueDk
    "completed" -> KC.successLt to KC.primaryDk
    "picked_up" -> Color(0xFFEDE9FE) to Color(0xFF5B21B6)
    else -> KC.dangerLt to KC.danger
  }
  Box(
    Modifier.clip(RoundedCornerShape(20.dp)).background(bg).padding(horizontal = 9.dp, vertical = 3.dp),
  ) { KText(PoStatus.label(status), size = 11, weight = FontWeight.Bold, color = fg) }
}

// Badge for a PO that needs review or has not been sent yet; nothing is shown otherwise.
@Composable
private fun SyncTag(item: PoListItem) {
    // Review is tested first, so a PO that is both rejected and unsent shows only the review
    // badge.
    if (item.review) {
        Box(Modifier.clip(RoundedCornerShape(6.dp)).background(KC.dangerLt).padding(horizontal = 7.dp, vertical = 2.dp)) {
            KText("⚠ Perlu ditinjau", color = KC.danger, size = 10, weight = FontWeight.Bold, maxLines = 1)
        }
    } else if (item.pending) {
        Box(Modifier.clip(RoundedCornerShape(6.dp)).background(KC.warnLt).padding(horizontal = 7.dp, vertical = 2.dp)) {
            KText("⏳ Belum terkirim", color = KC.warnDk, size = 10, weight = FontWeight.Bold, maxLines = 1)
        }
    }
}

// Draws one purchase-order card with its number, status, customer, dates, totals and sync tag.
@Composable
private fun PoCard(item: PoListItem, onClick: () -> Unit) {
    val po = item.po
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(KC.bg)
            .clickable(onClick = onClick).padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            KText(po.poNo, Modifier.weight(1f), 13, weight = FontWeight.ExtraBold, mono = true, maxLines = 1)
            StatusBadge(po.status)
        }
        VSpace(4)
        if (po.customerName.isNotBlank()) KText("👤 ${po.customerName}", size = 12, color = KC.text2)
        if (po.pickupDate.isNotBlank()) KText("📅 Ambil: ${Fmt.dmy(po.pickupDate)}", size = 12, color = KC.text2)
        KText("🧾 ${po.cashier.ifBlank { "-" }} · ${Fmt.dmyHm(po.createdAtMs)}", size = 11, color = KC.text3)
        VSpace(4)
        KText(Fmt.rp(po.total), size = 16, weight = FontWeight.ExtraBold, mono = true)
        // The DP line appears only when a down payment was set. The remaining amount is shown in
        // the danger colour while anything is owed and in the success colour at zero or below.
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
        // Uses the same condition SyncTag tests, so the spacer is added only when a badge will
        // follow it.
        if (item.pending || item.review) {
            VSpace(6); SyncTag(item)
        }
    }
}

/**
 * Shows one PO with its queued or refused sync operations, its items, totals and pickup proof, and
 * the actions its status allows. It collects the PO, its items and its ops from flows keyed on
 * poId, plus the system stock book for shortage checks. Handover needs every item ticked and a
 * proof photo before model.pickupPo runs. The bottom bar offers settle, cancel and receipt, or a
 * local delete when the PO's create was refused. onAction opens the receipt and onPay the
 * settlement screen.
 */
@Composable
private fun PoDetail(model: MainViewModel, poId: String, onBack: () -> Unit, onAction: () -> Unit, onPay: () -> Unit) {
    // Remembered per poId, so recomposition does not build a new flow and restart collection each
    // time.
    val poFlow = remember(poId) { model.po(poId) }
    val itemsFlow = remember(poId) { model.poItems(poId) }
    val opsFlow = remember(poId) { model.poOps(poId) }
    val po by poFlow.collectAsStateWithLifecycle(null)
    val items by itemsFlow.collectAsStateWithLifecycle(emptyList())
    val ops by opsFlow.collectAsStateWithLifecycle(emptyList())
    var cancelConfirm by remember { mutableStateOf(false) }
    var deleteConfirm by remember { mutableStateOf(false) }
    // Ids of the ticked items, keyed on poId so that switching to another PO starts with nothing
    // ticked.
    var checked by remember(poId) { mutableStateOf(setOf<Long>()) }

    // Path of the pickup proof photo taken on this screen. It stays null until PoPickupProof
    // reports a photo.
    var pickupPath by remember(poId) { mutableStateOf<String?>(null) }
    var saving by remember(poId) { mutableStateOf(false) }
    var pickupError by remember(poId) { mutableStateOf<String?>(null) }
    var showZoom by remember(poId) { mutableStateOf(false) }

    // This is the system stock, separate from the stock book the sheet passes to the new-PO flow;
    // shortages on this screen are measured against it.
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

    // Shown while the PO flow has not yet emitted, or when the PO no longer exists. The early
    // return skips the rest of the screen, but the dispose effect above is already registered.
    val p = po ?: run {
        Column(Modifier.padding(16.dp)) {
            KText("PO tidak ditemukan.", size = 13, color = KC.text3)
            VSpace(10)
            KButton("\u2190 Daftar PO", onBack, outlined = true)
        }
        return
    }

    val open = PoStatus.isOpen(p.status)
    // Ops are the PO's queued server changes. PENDING ones are still waiting to be sent and REVIEW
    // ones were refused. A refused create blocks pickup, settling and cancelling, and the delete
    // prompt treats such a PO as absent from the server.
    val pendingOps = ops.count { it.status == "PENDING" }
    val rejectedOps = ops.filter { it.status == "REVIEW" }
    val createRejected = rejectedOps.any { it.kind == "create" }
    // Either signal counts, so the proof section shows even when only one of the status and the
    // pickup timestamp has been updated.
    val picked = p.status == "picked_up" || p.pickedUpAtMs != null

    // Proof photo: a local file from a pickup op if it still exists, otherwise the server URL.
    val proof: Any? = remember(ops, p.pickupProof) {
        // The remember keys are the ops list and the stored proof path, so the file-exists check
        // runs again only when one of them changes, not on every recomposition.
        val fromOps = ops
            .firstOrNull { it.kind == "pickup" && !it.proofPath.isNullOrBlank() && File(it.proofPath).exists() }
            ?.proofPath
        when {
            fromOps != null -> File(fromOps)
            p.pickupProof.isNotBlank() -> (System.getProperty("pelleria.web.base") ?: "https://pos.example").trimEnd(*charArrayOf()) + "/" + p.pickupProof.trimStart(*charArrayOf())
            else -> null
        }
    }
    // canPickup = status completed + not yet picked up + creation not rejected.
    // allChecked = every item ticked. pickupReady = allChecked + proof photo.
    val canPickup = p.status == "completed" && p.pickedUpAtMs == null && !createRejected
    // Example: items with ids 7 and 9 and checked = {7} give false; ticking 9 makes it true. An
    // empty item list never counts as all ticked, so a PO without items cannot be handed over.
    val allChecked = canPickup && items.isNotEmpty() && items.all { it.id in checked }
    val pickupReady = allChecked && pickupPath != null

    // The dialog is composed only while a proof exists. If the proof goes away while the dialog is
    // open, the dialog stops composing.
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
                KText("←", size = 18, weight = FontWeight.Bold)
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
        // Only the number of queued changes is shown. Each refused op below gets its own note with
        // the server's last error.
        if (pendingOps > 0) PoNote(
            "$pendingOps perubahan menunggu dikirim ke server. Akan terkirim otomatis saat online.",
            KC.warnLt, KC.warnDk,
        )
        for (op in rejectedOps) PoNote("\u26a0 Ditolak server (${op.kind}): ${op.lastError ?: ""}", KC.dangerLt, Color(0xFFA31B1B))

        if (p.customerName.isNotBlank() || p.customerPhone.isNotBlank())
            KText("${p.customerName}${if (p.customerPhone.isNotBlank()) " · " + p.customerPhone else ""}", size = 13, weight = FontWeight.SemiBold)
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
        KText("🧾 ${p.cashier.ifBlank { "-" }} · ${Fmt.dmyHm(p.createdAtMs)}", size = 12, color = KC.text3)

        KCard(Modifier.fillMaxWidth()) {
            // Checklist of handed-over items, with a bulk toggle while pickup is possible.
            if (canPickup) {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    KText("Centang barang yang diserahkan", Modifier.weight(1f),
                        size = 12, weight = FontWeight.SemiBold, color = KC.text2, maxLines = 1)
                    Box(
                        Modifier.clickable { checked = if (allChecked) emptySet() else items.map { it.id }.toSet() }.padding(4.dp),
                    ) {
                        KText(if (allChecked) "Hapus semua" else "Centang semua", size = 12,
                            weight = FontWeight.Bold, color = KC.blue)
                    }
                }
            }
            items.forEach { item ->
                val name = item.name + if (item.variantName.isNotBlank()) " — " + item.variantName else ""
                // Rows can be tapped only while pickup is possible. In every other state the item
                // list is read-only.
                val rowModifier = if (canPickup) Modifier.fillMaxWidth().clickable { toggle(item.id) } else Modifier.fillMaxWidth()
                Row(rowModifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (canPickup) {
                        ItemCheck(item.id in checked) { toggle(item.id) }
                        HSpace(10)
                    }
                    Column(Modifier.weight(1f)) {
                        KText(name, size = 13)
                        if (canPickup) {
                            // need adds up every line of the same product and variant, because one
                            // PO can list it more than once. Example: lines of 2 and 3 of one
                            // variant give need 5; with 4 left and no deduction yet, the row reads
                            // "tersedia 4, perlu 5".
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
                    // The line amount is price times qty. A coupon discount is shown once in the
                    // summary below, not per line.
                    KText("×${item.qty}  ${Fmt.rp(item.price * item.qty)}", size = 12, mono = true)
                }
            }
            HLine(Modifier.padding(vertical = 6.dp))
            // The subtotal and coupon rows appear only when a discount exists, and the total is
            // then labelled as the amount billed.
            if (p.discount > 0.0) {
                PoSumRow("Subtotal", Fmt.rp(p.subtotal), KC.text2)
                PoSumRow("Kupon${if (p.couponCode.isNotBlank()) " ${p.couponCode}" else ""}", "−" + Fmt.rp(p.discount), KC.primaryDk)
            }
            PoSumRow(if (p.discount > 0.0) "Total tagihan" else "Total", Fmt.rp(p.total), bold = true)
            if (p.dpAmount > 0.0) PoSumRow("DP", Fmt.rp(p.dpAmount), KC.text2)
            if (p.dpPaid > 0.0) PoSumRow("Dibayar", Fmt.rp(p.dpPaid), KC.primaryDk)
            // A cancelled PO hides its remaining balance even when that balance is above zero.
            if (p.remaining > 0.0 && p.status != "cancelled")
                PoSumRow("Sisa bayar", Fmt.rp(p.remaining), KC.danger, bold = true)
        }

        if (p.notes.isNotBlank()) PoNote(p.notes, KC.bg, KC.text2)

        if (canPickup) {
            // The proof picker sends the new path back through the callback. The dispose effect
            // above discards that file if the screen is left before handover.
            PoPickupProof(model, pickupPath) { pickupPath = it }
        }

        if (cancelConfirm) {
            PoNote("Batalkan PO ini?", KC.warnLt, KC.warnDk)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                KButton("Tidak", { cancelConfirm = false }, Modifier.weight(1f), outlined = true)
                KButton("Ya, batalkan", {
                    // cancelPo returns an error message or null. A refusal becomes an error toast,
                    // and the confirmation closes either way.
                    model.cancelPo(p)?.let { model.toastError(it) }
                    cancelConfirm = false
                }, Modifier.weight(1f), color = KC.danger)
            }
        }
        if (deleteConfirm) {
            PoNote("Hapus PO ini dari perangkat? Server menolaknya, jadi tidak ada data di server.", KC.warnLt, KC.warnDk)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                KButton("Tidak", { deleteConfirm = false }, Modifier.weight(1f), outlined = true)
                KButton("Ya, hapus", {
                    // onBack runs right after the delete call, without waiting for any result.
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
                // The click checks the same conditions as pickupReady and names the first one
                // missing, ticks before the photo. pickupPo returns null on success, which sets
                // submitted so the dispose effect keeps the photo instead of discarding it. An
                // error message stays shown above the button until the next attempt.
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
                    primary = !saving,
                    color = KC.blue,
                )
                // The hint shows until both conditions hold, unless a click error is already on
                // screen. It names both missing pieces, or only the one still needed.
                if (!pickupReady && pickupError == null)
                    KText(
                        if (!allChecked && pickupPath == null) "Centang semua barang dan lampirkan foto bukti pengambilan."
                        else if (!allChecked) "Centang semua barang yang diserahkan."
                        else "Lampirkan foto bukti pengambilan.",
                        size = 11, color = KC.text3,
                    )
            }
            // Settling is offered while the PO is open and its create was not refused. The label
            // shows the current remaining amount.
            if (open && !createRejected) KButton(
                "\uD83D\uDCB3 Lunasi Sisa ${Fmt.rp(p.remaining)}",
                onPay,
                Modifier.fillMaxWidth(),
                color = KC.primary,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            KButton("🧾 Struk", onAction, Modifier.weight(1f), outlined = true)
            if (open && !createRejected) KButton("\u274c Batal", { cancelConfirm = true }, Modifier.weight(1f), outlined = true)
            if (createRejected) KButton("\uD83D\uDDD1 Hapus dari perangkat", { deleteConfirm = true }, Modifier.weight(2f), outlined = true)
            }
        }
    }
}

private fun poDetailFirstFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPoDetailFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun poDetailSecondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPoDetailSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun poDetailSelected(state: MutableState<Set<Long>>): Set<Long> = state.value

private fun poDetailPhoto(state: MutableState<String?>): String? = state.value

private fun poDetailBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setPoDetailBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun poDetailMessage(state: MutableState<String?>): String? = state.value

private fun poDetailThirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPoDetailThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun poDetailDone(state: MutableState<Boolean>): Boolean = state.value

private fun setPoDetailDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Adds the item id to the selection, or removes it when it is already selected.
private fun poDetailToggle(state: MutableState<Set<Long>>, id: Long) {
    setPoDetailSelected(
        state,
        if (poDetailSelected(state).contains(id)) poDetailSelected(state) - id
        else poDetailSelected(state) + id,
    )
}

private fun poDetailDiscardAction(
    model: MainViewModel,
    po: PoEntity,
    function: () -> Unit,
) {
    model.discardPo(po.uuid)
    function()
}

private fun poDetailPickupAction(
    allSelected: Boolean,
    model: MainViewModel,
    po: PoEntity,
    photo: MutableState<String?>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
    done: MutableState<Boolean>,
) {
    val pickupPhoto = poDetailPhoto(photo)
    if (!allSelected) {
        setPoDetailMessage(message, "Centang semua barang yang diserahkan dulu.")
    } else if (pickupPhoto == null) {
        setPoDetailMessage(message, "Lampirkan foto bukti pengambilan dulu.")
    } else {
        setPoDetailMessage(message, null)
        setPoDetailBusy(busy, true)
        model.submitPoPickup(po, pickupPhoto, { ok ->
            setPoDetailBusy(busy, false)
            if (ok) setPoDetailDone(done, true)
        }, { problem -> setPoDetailMessage(message, problem) })
    }
}

/**
 * Settles the remaining balance of an open PO through PoPayPanel, with an optional coupon that
 * lowers the amount charged. It loads the PO and its items by uuid and rebuilds the items as cart
 * lines for CouponEngine. The chosen method, amount, unique code and proof then go to
 * model.submitPoPay through poPayConfirm. A PO that is missing or not open gets a message and a
 * back button instead.
 */
@Composable
private fun PoPayView(
    model: MainViewModel,
    state: SessionState,
    uuid: String,
    onBack: () -> Unit,
    onDone: (PoPayDone) -> Unit,
) {
    val poFlow = remember(uuid) { model.po(uuid) }
    val poState = poFlow.collectAsStateWithLifecycle(null)
    val po = poState.value
    // Also triggers before the PO flow emits its first value, because null is the initial state.
    if (po == null || !PoStatus.isOpen(po.status)) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            KText("PO ini sudah selesai atau dibatalkan.", color = KC.text3, size = 13)
            VSpace(10)
            KButton("← Kembali", onClick = onBack, modifier = Modifier.fillMaxWidth())
        }
        return
    }
    val itemsFlow = remember(uuid) { model.poItems(uuid) }
    val itemsState = itemsFlow.collectAsStateWithLifecycle(emptyList())
    val catalogState = model.catalog.collectAsStateWithLifecycle()
    val cat = poPayCatalog(catalogState)

    // The coupon chosen on this screen and the last check message. Both are lost when the pay
    // screen leaves composition.
    val couponId = remember { mutableStateOf<Long?>(null) }
    val couponMsg = remember { mutableStateOf<String?>(null) }

    // Passed to CouponEngine.validate as the current date, both here and in applyCode.
    val today = Fmt.serverDate(System.currentTimeMillis())
    // A PO that already carries a discount or a coupon id cannot take a second coupon; the note in
    // the panel explains this.
    val hasCoupon = po.discount > 0.0 || po.couponId > 0L
    val lines = poPayItems(itemsState).map {
        // Each PO item becomes a CartLine with an id prefixed "po" and its own price and qty, so
        // the coupon engine can check the PO as if it were a cart.
        CartLine("po${it.id}", it.productId, it.variantId, it.name, it.variantName, "", it.price, it.qty)
    }
    val subtotal = lines.sumOf { it.price * it.qty }

    // The selected coupon is only checked when the PO carries no coupon of its own.
    val picked: Pair<CouponEntity, CouponResult>? = if (cat != null && !hasCoupon) {
        val selectedId = poPayCouponId(couponId)
        if (selectedId != null) {
            val coupon = cat.coupons.firstOrNull { it.id == selectedId }
            if (coupon == null) {
                null
            } else {
                // The label function is remembered per catalog, so validate gets the same function
                // on each recomposition.
                val label = remember(cat) {
                    { x: CouponEntity -> cat.productLabel(x.productId, x.variantId) }
                }
                coupon to CouponEngine.validate(coupon, lines, subtotal, today, label)
            }
        } else {
            null
        }
    } else {
        null
    }
    // Only a passing check gives a discount. A failing one is still shown in the coupon card with
    // the engine's message.
    val discount = picked?.second?.takeIf { it.ok }?.discount ?: 0.0
    // The discount is capped at what is still owed. Example: remaining 40,000 with a 50,000 coupon
    // gives apply 40,000 and amount 0; remaining 120,000 with a 25,000 coupon leaves 95,000 to
    // pay.
    val apply = minOf(discount, po.remaining)
    // The coupon id sent with the payment is null unless the current check passed.
    val applicable = if (picked != null && picked.second.ok) poPayCouponId(couponId) else null

    val store = state.store
    val title = "Lunasi ${po.poNo}"
    val amount = po.remaining - apply
    // Rebuilt whenever the PO, the callback or the applicable coupon changes, so confirming always
    // carries the current coupon id. Items are passed as State and read at the moment of the tap.
    val onPay = remember(model, po, onDone, applicable, itemsState) {
        poPayConfirm(model, po, onDone, applicable, itemsState)
    }
    PoPayPanel(model, store, title, amount, "✅ Lunasi", onBack, onPay) {
        when {
            hasCoupon -> {
                val codeText = if (po.couponCode.isBlank()) "" else po.couponCode
                val rp = Fmt.rp(po.discount)
                PoNote("PO ini sudah memakai kupon $codeText ($rp), jadi kupon tambahan tidak dipakai.",
                    KC.blueLt, KC.blueDk)
            }
            cat != null -> {
                val msg = poPayCouponMsg(couponMsg)
                // Rebuilt when the lines, subtotal or date change, so a later check validates
                // against the current data.
                val onCheck = remember(cat, lines, subtotal, today) {
                    poPayCouponCheck(cat, lines, subtotal, today, couponMsg, couponId)
                }
                // Captures only the two MutableState holders, which stay the same for as long as
                // this screen lives, so no keys are needed.
                val onClear = remember {
                    { setPoPayCouponId(couponId, null); setPoPayCouponMsg(couponMsg, null) }
                }
                PoCouponCard(cat, picked, msg, onCheck, onClear,
                    "Kupon memotong sisa tagihan PO ini. Dicek di perangkat; kuota dicocokkan saat sinkron.")
            }
        }
    }
}

/**
 * Checks a typed coupon code against the given lines and records it only when CouponEngine accepts
 * it. The code is trimmed and upper-cased before lookup, so " hemat10 " looks up HEMAT10. The
 * checks run in order: catalog ready, code not empty, coupon found, then validate. The first
 * failure sets codeError and leaves couponId as it was. On success couponId holds the coupon's id
 * and the message is cleared.
 */
private fun applyCode(catalog: Catalog?, cart: List<CartLine>, total: Double, now: String,
                      codeError: MutableState<String?>, couponId: MutableState<Long?>, code: String) {
    val c = code.trim().uppercase()
    if (catalog == null) { codeError.value = "Katalog belum siap, coba lagi."; return }
    if (c.isEmpty()) { codeError.value = "Kode kupon tidak boleh kosong."; return }
    val coupon = catalog.coupons.firstOrNull { it.code == c }
    if (coupon == null) { codeError.value = "Kupon tidak ditemukan atau tidak aktif."; return }
    val r = CouponEngine.validate(coupon, cart, total, now) { x -> catalog.productLabel(x.productId, x.variantId) }
    if (r.ok) { couponId.value = coupon.id; codeError.value = null }
    else codeError.value = r.message
}

/** Struk PO pasca-bayar; baris struk dari model.poReceiptLines. */
@Composable
private fun PoStrukView(model: MainViewModel, poId: String, onClose: () -> Unit) {
    val poFlow = remember(poId) { model.po(poId) }
    val itemsFlow = remember(poId) { model.poItems(poId) }
    val po by poFlow.collectAsStateWithLifecycle(initialValue = null)
    val items by itemsFlow.collectAsStateWithLifecycle(initialValue = emptyList())
    val p = po
    // Also shown before the PO flow first emits. The receipt lines are built from the PO and
    // whatever items have loaded so far.
    if (p == null) {
        Column(Modifier.padding(16.dp)) { KText("PO tidak ditemukan.", size = 13, color = KC.text3) }
        return
    }
    // StrukBox draws the QR only when the code from PoMath.qrCode is not blank and can be encoded.
    StrukBox(model, "\ud83e\uddfe Struk PO", model.poReceiptLines(p, items), onClose,
        PoMath.qrCode(p.invoiceNo))
}

/** Meneruskan pembayaran PO ke model.submitPoPay beserta item PO saat ini. */
private fun submitPayment(model: MainViewModel, po: PoEntity, onDone: (PoPayDone) -> Unit, couponId: Long?,
                          items: State<List<PoItemEntity>>, method: String, paid: Double, uniqueCode: Int,
                          proofPath: String?): String? =
    model.submitPoPay(po, method, paid, uniqueCode, proofPath, onDone, couponId, items.value)

/**
 * Shows a receipt as text, an optional QR for code, and print, share and close actions. poText is
 * the plain-text form, used both on screen and for sharing. Printing sends the original lines and
 * the code to model.printPoLines. The back arrow and Selesai both call onDone.
 */
@Composable private fun StrukBox(model: MainViewModel, title: String, lines: List<RLine>,
                         onDone: () -> Unit, code: String = "") {
    val context = LocalContext.current
    val poText = model.poText(lines)
    // No QR when the code is blank or cannot be encoded.
    val matrix = remember(code) { if (code.isBlank()) null else runCatching { QrMatrix.modules(code) }.getOrNull() }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clickable(onClick = onDone).padding(top = 4.dp, end = 10.dp, bottom = 4.dp)) {
                KText("←", size = 18, weight = FontWeight.Bold)
            }
            KText(title, size = 16, weight = FontWeight.ExtraBold)
        }
        Box(Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(16.dp).clip(RoundedCornerShape(12.dp)).background(KC.bg).verticalScroll(rememberScrollState()).padding(14.dp)) {
            Column(Modifier.fillMaxWidth()) {
                KText(poText, mono = true, size = 12)
                if (matrix != null) {
                    VSpace(10)
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { QrPreview(matrix) }
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        KText("Kode: $code", mono = true, size = 12)
                    }
                }
            }
        }
        // The hint follows the QR: with a matrix it explains scanning from the PO list, and
        // without one it points to the missing invoice number.
        KText(if (matrix != null) "Scan QR ini dari ikon scan di daftar PO untuk membuka PO."
              else "QR belum tersedia: PO ini belum punya nomor invoice.",
            modifier = Modifier.padding(horizontal = 16.dp), size = 11, color = KC.text3)
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            KButton("🖨 Cetak", { model.printPoLines(lines, code) }, modifier = Modifier.weight(1f),
                primary = true)
            // Shares only the text form through the system chooser; the QR is not part of what is
            // shared.
            KButton("↗ Bagikan", {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, poText)
                }
                context.startActivity(Intent.createChooser(send, "Bagikan struk"))
            }, modifier = Modifier.weight(1f), primary = true)
            KButton("Selesai", onDone, modifier = Modifier.weight(1f))
        }
    }
}

// ─── Komponen: QR bitmap ──────────────────────────────────────────────────────

@Composable
private fun QrPreview(matrix: Array<BooleanArray>, side: Dp = 150.dp) {
    Canvas(Modifier.size(side).background(Color.White)) {
        // two-module quiet zone on every side
        val quiet = 2
        // Each cell is the canvas width split over the modules plus the quiet zone on both sides.
        // Example: a 21-module code on a 150-pixel canvas gives 150 / 25 = 6 pixels per cell, with
        // the first module drawn at (12, 12). Rows and columns both use matrix.indices, so the
        // matrix is read as square.
        val cell = size.width / (matrix.size + quiet * 2).toFloat()
        for (y in matrix.indices) for (x in matrix.indices) {
            // Each dark cell is drawn half a pixel larger, so neighbouring squares overlap and no
            // seams show between them after rounding.
            if (matrix[y][x]) drawRect(Color.Black, Offset((x + quiet) * cell, (y + quiet) * cell), Size(cell + 0.5f, cell + 0.5f))
        }
    }
}

// ─── Komponen: checkbox item PO ───────────────────────────────────────────────

@Composable
private fun ItemCheck(checked: Boolean, onClick: () -> Unit) {
    // A 26 dp box that is filled and bordered in the primary colour with a tick when checked, and
    // white with a plain border otherwise. The whole box is the tap target.
    Box(
        Modifier.size(26.dp).clip(RoundedCornerShape(7.dp))
            .background(if (checked) KC.primary else Color.White)
            .border(2.dp, if (checked) KC.primary else KC.border, RoundedCornerShape(7.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { if (checked) KText("✓", size = 16, weight = FontWeight.ExtraBold, color = Color.White) }
}

// ─── Util ─────────────────────────────────────────────────────────────────────

private fun shareStruk(context: Context, text: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text)
    }
    context.startActivity(Intent.createChooser(intent, "Bagikan struk"))
}

private fun setPoView(state: MutableState<PoView>, view: PoView) {
    state.value = view
}

internal fun setToast(state: MutableState<Toast?>, toast: Toast?) {
    state.value = toast
}

private fun poHomeItems(state: State<List<PoListItem>>): List<PoListItem> = state.value

private fun setHomeSearch(state: MutableState<String>, query: String) {
    state.value = query
}

internal fun setHomeFilter(state: MutableState<String>, filter: String) {
    state.value = filter
}

private fun poDetailEntity(state: State<PoEntity?>): PoEntity? = state.value

private fun poDetailItems(state: State<List<PoItemEntity>>): List<PoItemEntity> = state.value

private fun poDetailOps(state: State<List<PoOpEntity>>): List<PoOpEntity> = state.value

private fun setSelectedIds(state: MutableState<Set<Long>>, set: Set<Long>) {
    state.value = set
}

private fun setDetailNote(state: MutableState<String>, note: String) {
    state.value = note
}

private fun setDetailStatus(state: MutableState<String?>, status: String?) {
    state.value = status
}

private fun poDetailStockBook(state: State<StockBook>): StockBook = state.value

internal fun poDetailString(state: State<String>): String = state.value

internal fun poDetailFlag(state: State<Boolean>): Boolean = state.value

private fun poPayEntity(state: State<PoEntity?>): PoEntity? = state.value

private fun poPayItems(state: State<List<PoItemEntity>>): List<PoItemEntity> = state.value

private fun poPayCatalog(state: State<Catalog?>): Catalog? = state.value

private fun setPayAmount(state: MutableState<Long?>, amount: Long?) {
    state.value = amount
}

private fun setPayMethod(state: MutableState<String>, method: String) {
    state.value = method
}

private fun poStrukEntity(state: State<PoEntity?>): PoEntity? = state.value

private fun poStrukItems(state: State<List<PoItemEntity>>): List<PoItemEntity> = state.value

/** Nilai kupon terpilih di layar pelunasan (null = belum ada). */
private fun poPayCouponId(state: MutableState<Long?>): Long? = state.value

/** Pesan hasil cek kupon di layar pelunasan (null = tidak ada pesan). */
private fun poPayCouponMsg(state: MutableState<String?>): String? = state.value

private fun setPoDetailSelected(state: MutableState<Set<Long>>, set: Set<Long>) {
    state.value = set
}

private fun setPoDetailMessage(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setPoPayCouponId(state: MutableState<Long?>, l: Long?) {
    state.value = l
}

private fun setPoPayCouponMsg(state: MutableState<String?>, s: String?) {
    state.value = s
}

/** Aksi cek kupon: kode yang diketik dicek terhadap baris PO lewat [applyCode]. */
private fun poPayCouponCheck(cat: Catalog, lines: List<CartLine>, subtotal: Double, today: String,
                             couponMsg: MutableState<String?>, couponId: MutableState<Long?>): (String) -> Unit =
    { code -> applyCode(cat, lines, subtotal, today, couponMsg, couponId, code) }

/** Aksi konfirmasi pelunasan untuk [PoPayPanel]: metode, nominal, kode unik dan bukti ke [submitPayment]. */
private fun poPayConfirm(model: MainViewModel, po: PoEntity, onDone: (PoPayDone) -> Unit, couponId: Long?,
                         items: State<List<PoItemEntity>>): (String, Double, Int, String?) -> String? =
    { method, paid, unique, proof -> submitPayment(model, po, onDone, couponId, items, method, paid, unique, proof) }

/**
 * Ganti metode bayar di [PoPayPanel]. Seperti pembayaran kasir: foto bukti dibuang, kode unik
 * dimatikan dan pesan galat dihapus.
 */
internal fun poPayPanelSetMethod(
    vm: MainViewModel,
    methodState: MutableState<String>,
    errorState: MutableState<String>,
    proofState: MutableState<String>,
    uniqueOnState: MutableState<Boolean>,
    method: String,
) {
    // ifEmpty turns an empty path into null for discardPoProof. The path is handed over before the
    // state is cleared, because clearing it first would lose the file to discard.
    vm.discardPoProof(proofState.value.ifEmpty { null })
    proofState.value = ""
    uniqueOnState.value = false
    errorState.value = ""
    methodState.value = method
}

// ─── Komponen PO bersama ──────────────────────────────────────────────────────

/** Kotak keterangan berwarna (peringatan, status, catatan). */
@Composable
internal fun PoNote(text: String, bg: Color, color: Color) {
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(bg)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) { KText(text, size = 12, color = color) }
}

/** Satu baris ringkasan: label di kiri, nominal di kanan. */
@Composable
internal fun PoSumRow(label: String, value: String, color: Color = KC.text, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        KText(label, Modifier.weight(1f), size = if (bold) 14 else 13,
            weight = if (bold) FontWeight.ExtraBold else FontWeight.Medium, color = color)
        KText(value, size = if (bold) 15 else 13, weight = if (bold) FontWeight.ExtraBold else FontWeight.SemiBold,
            color = color, mono = true)
    }
}

/** Isi daftar PO saat tidak ada PO yang lolos filter dan pencarian. */
@Composable
private fun PoEmptyMessage() {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        KText("📭", size = 28)
        VSpace(6)
        KText("Belum ada PO di sini.", size = 13, weight = FontWeight.SemiBold, color = KC.text2)
        KText("Ketuk ＋ Buat PO untuk mencatat pesanan baru.", size = 12, color = KC.text3, align = TextAlign.Center)
    }
}

/** Foto bukti pengambilan (file lokal atau URL server); ketuk untuk memperbesar. */
@Composable
private fun PoProofThumb(proof: Any, onClick: () -> Unit) {
    Column {
        KText("📎 Foto bukti pengambilan", size = 12, weight = FontWeight.SemiBold, color = KC.text2)
        VSpace(6)
        // Coil's AsyncImage accepts either a File or a URL string as its model, which is why proof
        // is typed Any.
        AsyncImage(
            model = proof,
            contentDescription = "Bukti pengambilan",
            modifier = Modifier.size(120.dp).clip(RoundedCornerShape(10.dp)).background(KC.bg).clickable(onClick = onClick),
            contentScale = ContentScale.Crop,
        )
        VSpace(4)
        KText("Ketuk foto untuk memperbesar", size = 11, color = KC.text3)
    }
}

/** Foto bukti diperbesar; ketuk di mana saja untuk menutup. */
@Composable
private fun PoZoomDialog(proof: Any, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        // Tapping the image box closes the dialog, the same as tapping outside it through
        // onDismissRequest.
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.Black).clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            AsyncImage(model = proof, contentDescription = "Bukti pengambilan", modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
        }
    }
}

/**
 * Kartu kupon: kode diketik atau dipilih dari daftar kupon toko, lalu dicek lewat [onCheck].
 * [picked] adalah kupon terpilih beserta hasil ceknya; [msg] pesan cek terakhir.
 */
@Composable
internal fun PoCouponCard(
    cat: Catalog,
    picked: Pair<CouponEntity, CouponResult>?,
    msg: String?,
    onCheck: (String) -> Unit,
    onClear: () -> Unit,
    hint: String,
) {
    // The typed code lives only in this card. Hapus clears it, and otherwise it stays after a
    // failed check so it can be corrected.
    var code by remember { mutableStateOf("") }
    var showList by remember { mutableStateOf(false) }
    KCard(Modifier.fillMaxWidth()) {
        KText("🏷 Kupon", size = 13, weight = FontWeight.Bold)
        VSpace(8)
        // A picked coupon replaces the input row. It shows green with the saving when its latest
        // check passed, and red with the engine's message when it no longer passes, for example
        // after the order lines changed.
        if (picked != null) {
            val (coupon, result) = picked
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(if (result.ok) KC.successLt else KC.dangerLt).padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    KText(coupon.code, size = 13, weight = FontWeight.ExtraBold, color = if (result.ok) KC.primaryDk else KC.danger, mono = true)
                    if (result.ok) {
                        if (result.info.isNotBlank()) KText(result.info, size = 11, color = KC.primaryDk)
                        KText("Hemat " + Fmt.rp(result.discount), size = 12, weight = FontWeight.Bold, color = KC.primaryDk)
                    } else KText(result.message, size = 12, color = KC.danger)
                }
                Box(Modifier.clickable { code = ""; onClear() }.padding(4.dp)) {
                    KText("Hapus", size = 12, weight = FontWeight.Bold, color = KC.danger)
                }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Done on the keyboard and the Pakai button run the same check on the typed text.
                KTextField(code, { code = it }, Modifier.weight(1f), placeholder = "Kode kupon", size = 14, bg = KC.bg, padV = 10,
                    imeAction = ImeAction.Done, onImeAction = { onCheck(code) }, mono = true)
                KButton("Pakai", { onCheck(code) }, padV = 11, padH = 14)
            }
            // Daftar kupon toko; ketuk salah satu untuk mengeceknya (kupon terpilih sudah tampil di atas).
            CouponList(cat.coupons, showList, { showList = !showList }, null) { code = it; onCheck(it) }
        }
        if (!msg.isNullOrBlank()) {
            VSpace(6)
            KText(msg, size = 12, color = KC.danger)
        }
        VSpace(8)
        KText(hint, size = 11, color = KC.text3)
    }
}

/**
 * Kamera untuk foto bukti bayar: aksi yang dikembalikan memotret (minta izin kamera dulu bila
 * perlu); foto yang sudah diproses menggantikan [proof], dan bukti lama baru dibuang setelahnya.
 */
@Composable
internal fun rememberProofCamera(model: MainViewModel, proof: MutableState<String>): () -> Unit {
    val ctx = LocalContext.current
    // Kept with rememberSaveable so the target file survives if the activity is recreated while
    // the camera app is in front; java.io.File is Serializable, so it can be saved.
    val pendingFile = rememberSaveable { mutableStateOf<File?>(null) }
    // The pending file is cleared first, so each result is handled only once. A successful capture
    // goes through model.processPoProof. Only a non-null processed path replaces the proof, and
    // the old proof is discarded at that point. A cancelled or failed capture deletes the file.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = pendingFile.value
        pendingFile.value = null
        if (ok && f != null) model.processPoProof(f) { path ->
            if (path != null) { model.discardPoProof(proof.value.ifEmpty { null }); proof.value = path }
        } else f?.delete()
    }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera(ctx, takePicture, pendingFile)
    }
    return { takeProof(ctx, permLauncher, takePicture, pendingFile) }
}

/**
 * Panel bayar PO (DP saat PO dibuat, atau pelunasan): metode, uang diterima, kode unik dan foto
 * bukti. [onPay] menerima metode, nominal dibayar, kode unik dan path bukti, lalu mengembalikan
 * pesan penolakan, atau null bila penyimpanan sudah dijalankan. [extra] tampil di bawah total.
 */
@Composable
internal fun PoPayPanel(
    model: MainViewModel,
    store: StoreSettings?,
    title: String,
    amount: Double,
    confirmLabel: String,
    onBack: () -> Unit,
    onPay: (String, Double, Int, String?) -> String?,
    extra: @Composable ColumnScope.() -> Unit = {},
) {
    // All panel state is local and lasts only while the panel is composed. The method starts as
    // cash, with no proof, no unique code and nothing confirmed.
    val method = remember { mutableStateOf("cash") }
    val error = remember { mutableStateOf("") }
    val proof = remember { mutableStateOf("") }
    val uniqueOn = remember { mutableStateOf(false) }
    // Set once onPay returns null, and it also switches the confirm button out of its primary
    // look.
    val confirmed = remember { mutableStateOf(false) }
    // Seperti pembayaran kasir: angka 10–99 diundi sekali dan dipakai selama kode unik aktif.
    val uniqueVal = remember { (10..99).random() }
    var paidText by remember { mutableStateOf("") }

    // Bukti yang belum terpakai dibuang saat panel ditutup tanpa konfirmasi.
    val proofNow = rememberUpdatedState(proof.value)
    DisposableEffect(Unit) { PoPayPanelOnDispose(model, confirmed, proofNow) }

    val takeProofPhoto = rememberProofCamera(model, proof)

    val m = method.value
    // Example: with the switch on and a drawn value of 37, unique is 37 and goes to PoMath.payDue
    // and to onPay; with the switch off it is 0. The same drawn value comes back if the switch is
    // turned on again.
    val unique = if (uniqueOn.value) uniqueVal else 0
    val due = PoMath.payDue(amount, m, unique)
    // Tunai memakai uang yang diketik; QRIS dan transfer dibayar pas.
    val paid = if (m == "cash") paidText.toDoubleOrNull() ?: 0.0 else due

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clickable(onClick = onBack).padding(top = 4.dp, end = 10.dp, bottom = 4.dp)) {
                KText("←", size = 18, weight = FontWeight.Bold)
            }
            KText(title, Modifier.weight(1f), size = 16, weight = FontWeight.ExtraBold, maxLines = 1)
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            KCard(Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    KText("Total yang harus dibayar", size = 12, color = KC.text2)
                    VSpace(4)
                    KText(Fmt.rp(due), size = 30, weight = FontWeight.ExtraBold, color = KC.accent, maxLines = 1)
                    // Shown only when due comes out above amount, which means payDue added
                    // something for this method and unique code.
                    if (due > amount) KText("termasuk kode unik ${PoMath.uniqueFor(m, unique)}", size = 11, color = KC.text2)
                }
            }
            extra()
            KCard(Modifier.fillMaxWidth()) { PoPayPanelContent(model, method, error, proof, uniqueOn).invoke(this) }
            if (m == "cash") {
                // short needs an amount typed in. With the field empty, paid is 0, short is false
                // and the row shows the change label. Example: due 150,000 with 100,000 typed
                // shows Kurang 50,000.
                val short = paid > 0 && paid < due
                KCard(Modifier.fillMaxWidth()) {
                    KText("Uang diterima", size = 13, weight = FontWeight.Bold, maxLines = 1)
                    VSpace(10)
                    KTextField(paidText, { paidText = it.filter { c -> c.isDigit() }.take(12) }, Modifier.fillMaxWidth(), placeholder = "0",
                        size = 22, radius = 12, keyboardType = KeyboardType.Number, textAlign = TextAlign.End, money = true, bold = true)
                    VSpace(8)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each suggested amount is a chip. The one equal to due is labelled as
                        // exact money, and tapping any chip writes its value into the field as a
                        // whole number.
                        PoMath.quickAmounts(due).forEach { a ->
                            val exact = a == due
                            Box(
                                Modifier.weight(1f).clip(RoundedCornerShape(9.dp)).background(Color.White)
                                    .border(1.5.dp, if (exact) KC.primary else KC.border, RoundedCornerShape(9.dp))
                                    .clickable { paidText = a.toLong().toString() }.padding(vertical = 10.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                KText(if (exact) "Uang pas" else Fmt.num(a), size = 12, weight = FontWeight.Bold,
                                    color = if (exact) KC.primaryDk else KC.text, maxLines = 1)
                            }
                        }
                    }
                    VSpace(8)
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(if (short) KC.dangerLt else KC.successLt)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
                    ) {
                        KText(if (short) "Kurang" else "Kembalian", size = 13, weight = FontWeight.Bold,
                            color = if (short) Color(0xFFA31B1B) else KC.primaryDk)
                        KText(Fmt.rp(if (short) due - paid else PoMath.change(paid, due)), size = 16, weight = FontWeight.ExtraBold,
                            color = if (short) Color(0xFFA31B1B) else KC.primaryDk, maxLines = 1)
                    }
                }
            } else {
                KCard(Modifier.fillMaxWidth()) {
                    KText(if (m == "qris") "📱 QRIS" else "🏦 Transfer bank", size = 13, weight = FontWeight.Bold)
                    VSpace(10)
                    if (m == "qris") {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            // The QRIS image and name both come from the store settings. When one
                            // is missing, a hint or nothing is shown in its place.
                            if (!store?.qrisImage.isNullOrBlank()) {
                                AsyncImage(store?.qrisImage, "QRIS toko", Modifier.size(200.dp).clip(RoundedCornerShape(10.dp)).background(Color.White),
                                    contentScale = ContentScale.Fit)
                            } else KText("QRIS belum diatur di admin", size = 12, color = KC.text3)
                            if (!store?.qrisName.isNullOrBlank()) { VSpace(6); KText(store?.qrisName ?: "", size = 13, weight = FontWeight.Bold) }
                        }
                    } else {
                        val tr = store?.transfer
                        // The transfer details show only when an account number is set. The bank
                        // name, holder and notes are then shown as far as they are filled in.
                        if (!tr?.accountNumber.isNullOrBlank()) {
                            KText(tr?.bankName ?: "", size = 12, color = KC.text3)
                            KText(tr?.accountNumber ?: "", size = 22, weight = FontWeight.ExtraBold, color = KC.primary, maxLines = 1)
                            KText("a.n. ${tr?.accountName ?: ""}", size = 13, weight = FontWeight.SemiBold)
                            if (!tr?.notes.isNullOrBlank()) { VSpace(6); KText(tr?.notes ?: "", size = 11, color = KC.text3) }
                        } else KText("Rekening tujuan belum diatur di admin", size = 12, color = KC.text3)
                    }
                    VSpace(12)
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(KC.bg).padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            KText("Kode unik", size = 13, weight = FontWeight.SemiBold, maxLines = 1)
                            KText("Tambah 2 digit ke total agar mudah dicocokkan", size = 11, color = KC.text3)
                        }
                        // Toggling moves unique between 0 and the drawn value, so due is
                        // recomputed on the next composition.
                        KSwitch(uniqueOn.value) { uniqueOn.value = !uniqueOn.value }
                    }
                    VSpace(12)
                    // The WAJIB or OPSIONAL badge and the camera hint both follow
                    // PoMath.proofRequired for the current method.
                    val required = PoMath.proofRequired(m)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        KText("📎 Bukti pembayaran", size = 13, weight = FontWeight.Bold, maxLines = 1)
                        HSpace(6)
                        Box(Modifier.clip(RoundedCornerShape(4.dp)).background(if (required) Color(0xFFFCE8E8) else KC.bg)
                            .padding(horizontal = 6.dp, vertical = 2.dp)) {
                            KText(if (required) "WAJIB" else "OPSIONAL", size = 10, weight = FontWeight.Bold, color = if (required) KC.danger else KC.text2)
                        }
                    }
                    VSpace(8)
                    if (proof.value.isEmpty()) {
                        Column(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).border(2.dp, Color(0xFFC9CFDB), RoundedCornerShape(12.dp))
                                .clickable { takeProofPhoto() }.padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            KText("📷", size = 24)
                            KText("Foto bukti " + if (m == "qris") "QRIS" else "transfer", size = 13, weight = FontWeight.SemiBold, color = KC.text2)
                            KText(if (required) "Tap untuk membuka kamera" else "Tap untuk membuka kamera, atau lewati", size = 11, color = KC.text3)
                        }
                    } else {
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(KC.successLt).padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AsyncImage(File(proof.value), "Bukti pembayaran", Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)),
                                contentScale = ContentScale.Crop)
                            HSpace(12)
                            KText("✅ Bukti terlampir", Modifier.weight(1f), size = 13, weight = FontWeight.Bold, color = KC.primaryDk)
                            Column(horizontalAlignment = Alignment.End) {
                                Box(Modifier.clickable { takeProofPhoto() }.padding(4.dp)) {
                                    KText("Ulangi", size = 12, weight = FontWeight.Bold, color = KC.blue, maxLines = 1)
                                }
                                // Hands the current path to discardPoProof and then clears it,
                                // which brings back the take-photo prompt.
                                Box(Modifier.clickable { model.discardPoProof(proof.value); proof.value = "" }.padding(4.dp)) {
                                    KText("Hapus", size = 12, weight = FontWeight.Bold, color = KC.danger, maxLines = 1)
                                }
                            }
                        }
                    }
                }
            }
            if (error.value.isNotEmpty()) PoNote(error.value, KC.dangerLt, Color(0xFFA31B1B))
        }
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            KButton("‹ Kembali", onBack, outlined = true)
            // The view model checks amount and proof; a refusal comes back as the message above.
            // Once accepted the button stays off, so a second tap cannot record the payment twice.
            KButton(confirmLabel, {
                // An empty proof path is passed as null. Cash sends the typed amount and the other
                // methods send due.
                val err = onPay(m, paid, unique, proof.value.ifEmpty { null })
                if (err != null) error.value = err else { error.value = ""; confirmed.value = true }
            }, Modifier.weight(1f), primary = !confirmed.value, color = KC.primary)
        }
    }
}

// ─── PO baru ──────────────────────────────────────────────────────────────────

/**
 * Alur PO baru: pilih produk per kategori, lalu detail (pelanggan, tanggal ambil, catatan, kupon,
 * DP), lalu bayar DP bila ada. [onSaved] menerima uuid PO yang sudah dicatat.
 */
@Composable
private fun PoNewFlow(model: MainViewModel, catalog: Catalog?, book: StockBook, store: StoreSettings?,
                      onCancel: () -> Unit, onSaved: (String) -> Unit) {
    // Without a catalog there are no products to pick, so the flow shows a message and a way back
    // to the list.
    if (catalog == null) {
        Column(Modifier.padding(16.dp)) {
            KText("Katalog belum siap. Unduh katalog dulu.", size = 13, color = KC.text3)
            VSpace(10)
            KButton("\u2190 Daftar PO", onCancel, outlined = true)
        }
        return
    }
    // 0 = pilih produk, 1 = detail, 2 = bayar DP
    var step by remember { mutableStateOf(0) }
    // The order lines live here, above the step switch, so they are kept when moving between
    // steps; going back from details to products keeps what was picked.
    val lines = remember { mutableStateListOf<PoLine>() }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var pickup by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var dpText by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    // Kept as MutableState holders because applyCode and the clear action write to them directly.
    val couponId = remember { mutableStateOf<Long?>(null) }
    val couponMsg = remember { mutableStateOf<String?>(null) }

    // Steps back inside the flow before the sheet's own back handler returns to the list.
    BackHandler(step > 0) { step -= 1 }

    val today = Fmt.serverDate(System.currentTimeMillis())
    val cart = lines.map { it.toCartLine() }
    val subtotal = lines.sumOf { it.subtotal }
    // The chosen coupon is checked again whenever the lines change, as on the payment screen.
    val picked: Pair<CouponEntity, CouponResult>? = poPayCouponId(couponId)
        ?.let { id -> catalog.coupons.firstOrNull { it.id == id } }
        ?.let { c -> c to CouponEngine.validate(c, cart, subtotal, today) { x -> catalog.productLabel(x.productId, x.variantId) } }
    val discount = picked?.second?.takeIf { it.ok }?.discount ?: 0.0
    val applicable = if (picked != null && picked.second.ok) poPayCouponId(couponId) else null
    // Example: lines worth 180,000 with an accepted 20,000 coupon give total 160,000; a refused
    // coupon leaves total equal to subtotal.
    val total = subtotal - discount
    // dpText holds digits only, so dp is 0 when the field is empty.
    val dp = dpText.toDoubleOrNull() ?: 0.0

    // Used here to save a PO without a DP, and by PoPayPanel as its onPay, which passes the
    // panel's method, amount, unique code and proof. applicable is read when save runs.
    fun save(method: String, paid: Double, unique: Int, proof: String?): String? =
        model.submitPoCreate(lines.toList(), name, phone, pickup, notes, dp, method, paid, unique, proof, applicable, onSaved)

    when (step) {
        // Moving on clears any earlier error from the detail step.
        0 -> PoPickStep(catalog, book, lines, onCancel) { error = ""; step = 1 }
        1 -> PoNewFlowContentLambda(
            model, lines, name, { name = it }, phone, { phone = it }, pickup, { pickup = it }, notes, { notes = it },
            dpText, { dpText = it.filter { c -> c.isDigit() }.take(12) }, poPayCouponMsg(couponMsg) ?: "",
            catalog, picked, total, error, poPayCouponCheck(catalog, cart, subtotal, today, couponMsg, couponId),
            { step = 0 },
            {
                // Without a DP the PO is saved here; with one, the DP is paid on the next screen.
                if (!saving) {
                    // createError receives whether any lines exist, the total, the DP and 0.0; a
                    // null result lets the PO through. Without a DP the PO is saved right here as
                    // cash with nothing paid, and a refusal from save becomes the error. saving
                    // then blocks further taps once that save was accepted.
                    val err = PoMath.createError(lines.isNotEmpty(), total, dp, 0.0)
                        ?: if (dp > 0) null else save("cash", 0.0, 0, null)
                    if (err != null) error = err else { error = ""; if (dp > 0) step = 2 else saving = true }
                }
            },
            { setPoPayCouponId(couponId, null); setPoPayCouponMsg(couponMsg, null) },
            onCancel,
        ).invoke()
        else -> PoPayPanel(model, store, "💰 Bayar DP", dp, "✅ Simpan PO", { step = 1 }, ::save)
    }
}

/** Langkah pilih produk: kategori di atas, lalu produk (dan variannya) dengan jumlah pesanan. */
@Composable
private fun PoPickStep(catalog: Catalog, book: StockBook, lines: SnapshotStateList<PoLine>, onCancel: () -> Unit, onNext: () -> Unit) {
    // 0 selects every category in the product filter below.
    val categoryId = remember { mutableStateOf(0L) }
    // Tracks which products with variants are expanded, keyed by product id. The map sits outside
    // the list items, so the state survives scrolling.
    val expanded = remember { mutableStateMapOf<Long, Boolean>() }
    var query by remember { mutableStateOf("") }
    val cats = catalog.categories
    // Bundles are left out: a PO line carries no bundle choice.
    val products = catalog.products.filter { p ->
        !p.isBundle && (categoryId.value == 0L || p.categoryId == categoryId.value) &&
            (query.isBlank() || p.name.contains(query.trim(), ignoreCase = true))
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clickable(onClick = onCancel).padding(top = 4.dp, end = 10.dp, bottom = 4.dp)) {
                KText("←", size = 18, weight = FontWeight.Bold)
            }
            KText("Buat PO · Pilih produk", Modifier.weight(1f), size = 16, weight = FontWeight.ExtraBold, maxLines = 1)
        }
        VSpace(8)
        KTextField(query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), placeholder = "Cari produk…",
            size = 14, bg = KC.bg, padV = 9)
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            item { PoPickStepAllPill(categoryId).invoke(this) }
            val pill = PoPickStepItemContent(cats, categoryId)
            items(cats.size, key = PoPickStepItemsKey({ (it as CategoryEntity).id }, cats),
                contentType = PoPickStepItemsContentType(PoPickStepItemsKeyDefault, cats)) { i -> pill.Content(this, i) }
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (products.isEmpty()) item { KText("Tidak ada produk di sini.", size = 13, color = KC.text3) }
            items(products.size, key = PoPickStepKeyLookup({ (it as ProductEntity).id }, products),
                contentType = PoPickStepContentTypeLookup(PoPickStepNoKey, products)) { i ->
                PoPickProduct(products[i], catalog.variantsByProduct[products[i].id].orEmpty(), book, lines, expanded)
            }
        }
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // The footer totals count every order line across all categories, not only the
                // products shown. Lanjut takes its primary look only once at least one line
                // exists.
                KText("${lines.sumOf { it.qty }} item", size = 12, color = KC.text2)
                KText(Fmt.rp(lines.sumOf { it.subtotal }), size = 16, weight = FontWeight.ExtraBold, mono = true)
            }
            KButton("Lanjut ›", onNext, primary = lines.isNotEmpty(), color = KC.primary)
        }
    }
}

/** Satu produk di langkah pilih produk; produk bervarian dibuka untuk memilih variannya. */
@Composable
private fun PoPickProduct(p: ProductEntity, variants: List<VariantEntity>, book: StockBook,
                          lines: SnapshotStateList<PoLine>, expanded: SnapshotStateMap<Long, Boolean>) {
    // Quantity already ordered for this product and variant id, where null means the product
    // itself; 0 when there is no line.
    fun qtyOf(vid: Long?) = lines.firstOrNull { it.productId == p.id && it.variantId == vid }?.qty ?: 0
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(KC.bg).padding(12.dp)) {
        if (variants.isEmpty()) {
            val onQty = remember(p, lines) { PoPickStepQtyChange(p, lines) }
            val q = qtyOf(null)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    KText("${p.emoji ?: "🛒"} ${p.name}", size = 13, weight = FontWeight.Bold)
                    KText("${Fmt.rp(p.price)} · Stok ${book.systemLeft(p.id, null)}", size = 11, color = KC.text3)
                }
                // The stepper passes q - 1 and q + 1 to the change handler built for this product.
                Stepper(q, { onQty(q - 1) }, { onQty(q + 1) })
            }
        } else {
            val open = expanded[p.id] == true
            val onToggle = remember(p) { PoPickStepToggleExpanded(expanded, p) }
            // chosen is the ordered quantity summed over all variants, shown in the collapsed
            // header.
            val chosen = variants.sumOf { qtyOf(it.id) }
            Row(Modifier.fillMaxWidth().clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    KText("${p.emoji ?: "🛒"} ${p.name}", size = 13, weight = FontWeight.Bold)
                    KText("${variants.size} varian" + if (chosen > 0) " · $chosen dipilih" else "", size = 11, color = KC.text3)
                }
                KText(if (open) "▴" else "▾", size = 14, weight = FontWeight.Bold, color = KC.blue)
            }
            if (open) variants.forEach { v ->
                val onQty = remember(p, v, lines) { PoPickStepVariantQtyChange(p, v, lines) }
                val q = qtyOf(v.id)
                HLine(Modifier.padding(vertical = 6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        KText(v.name, size = 13)
                        KText("${Fmt.rp(v.price)} · Stok ${book.systemLeft(p.id, v.id)}", size = 11, color = KC.text3)
                    }
                    Stepper(q, { onQty(q - 1) }, { onQty(q + 1) })
                }
            }
        }
    }
}

/**
 * Ubah jumlah satu produk/varian di pesanan: 0 atau kurang menghapus barisnya, baris yang belum
 * ada ditambahkan dengan harga varian (atau harga produk).
 */
internal fun poPickStepSetQty(lines: MutableList<PoLine>, p: ProductEntity, v: VariantEntity?, q: Int) {
    // Lines are matched on product and variant id, so this function keeps at most one line per
    // pair. Example: q = 3 on an existing line replaces it with a copy of qty 3; q = 0 removes it;
    // q = 2 for a new pair appends a line at the variant's price, or the product's price without a
    // variant. q <= 0 with no line does nothing.
    val i = lines.indexOfFirst { it.productId == p.id && it.variantId == v?.id }
    when {
        q <= 0 -> if (i >= 0) lines.removeAt(i)
        i >= 0 -> lines[i] = lines[i].copy(qty = q)
        else -> lines.add(PoLine(p.id, v?.id, p.name, v?.name ?: "", p.emoji ?: "🛒", v?.price ?: p.price, q))
    }
}

/**
 * Langkah detail PO baru: pelanggan, tanggal ambil, catatan dan DP untuk baris pesanan [list];
 * [couponMsg] = pesan cek kupon; [picked] = kupon terpilih dengan hasil ceknya; [total] = total
 * setelah kupon; [error] = pesan penolakan.
 */
@Composable
internal fun poNewFlowContentBody(
    model: MainViewModel,
    list: List<PoLine>,
    name: String,
    onName: (String) -> Unit,
    phone: String,
    onPhone: (String) -> Unit,
    pickupText: String,
    onPickupText: (String) -> Unit,
    notes: String,
    onNotes: (String) -> Unit,
    dpText: String,
    onDpText: (String) -> Unit,
    couponMsg: String,
    catalog: Catalog,
    picked: Pair<CouponEntity, CouponResult>?,
    total: Double,
    error: String,
    onCheckCoupon: (String) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onClearCoupon: () -> Unit,
    onCancel: () -> Unit,
) {
    // Pelanggan tersimpan yang cocok dengan nama (atau no HP) yang sedang diketik.
    val query = name.ifBlank { phone }.trim()
    // The customer search flow is rebuilt whenever the query changes. The name is used when
    // filled; otherwise the phone is.
    val customersFlow = remember(query) { model.customers(query) }
    val found by customersFlow.collectAsStateWithLifecycle(emptyList())
    // An empty query shows no suggestions. A customer whose name and phone already equal what was
    // typed is left out, and at most five remain.
    val suggestions = if (query.isEmpty()) emptyList() else found.filterNot { it.name == name && it.phone == phone }.take(5)
    val customerRow = PoCustomerPickerItemContent(suggestions) { n, ph -> onName(n); onPhone(ph) }
    val subtotal = list.sumOf { it.subtotal }
    val dp = dpText.toDoubleOrNull() ?: 0.0
    val now = System.currentTimeMillis()
    // pickup is what PoMath.cleanPickup makes of the typed text. When it is empty but the text is
    // not, the warning below appears and the PO is saved without a pickup date.
    val pickup = PoMath.cleanPickup(pickupText)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clickable(onClick = onBack).padding(top = 4.dp, end = 10.dp, bottom = 4.dp)) {
                KText("←", size = 18, weight = FontWeight.Bold)
            }
            KText("Buat PO · Detail", Modifier.weight(1f), size = 16, weight = FontWeight.ExtraBold, maxLines = 1)
            Box(Modifier.clickable(onClick = onCancel).padding(4.dp)) {
                KText("Batal", size = 12, weight = FontWeight.Bold, color = KC.danger)
            }
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Column {
                    KText("👤 Pelanggan", size = 13, weight = FontWeight.Bold)
                    VSpace(6)
                    KTextField(name, onName, Modifier.fillMaxWidth(), placeholder = "Nama pelanggan", size = 14, bg = KC.bg, padV = 10)
                    VSpace(6)
                    KTextField(phone, onPhone, Modifier.fillMaxWidth(), placeholder = "No HP (opsional)", size = 14, bg = KC.bg,
                        padV = 10, keyboardType = KeyboardType.Phone, mono = true)
                }
            }
            // Ketuk pelanggan tersimpan untuk mengisi nama dan no HP sekaligus.
            items(suggestions.size, key = PoCustomerPickerItemsKey({ "c:" + it.key }, suggestions),
                contentType = PoCustomerPickerItemsContentType(PoCustomerPickerDefaultContentType, suggestions)) { i ->
                with(customerRow) { Content(i) }
            }
            item {
                Column {
                    KText("📅 Tanggal ambil", size = 13, weight = FontWeight.Bold)
                    VSpace(6)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf("Hari ini" to 0, "Besok" to 1, "Lusa" to 2).forEach { (label, days) ->
                            val date = Fmt.serverDate(now + days * 86_400_000L)
                            Chip(label, pickup == date) { onPickupText(date) }
                        }
                    }
                    VSpace(6)
                    KTextField(pickupText, onPickupText, Modifier.fillMaxWidth(), placeholder = "TTTT-BB-HH", size = 14, bg = KC.bg, padV = 10, mono = true)
                    if (pickup.isNotEmpty()) KText("Diambil ${Fmt.dmy(pickup)}", size = 11, color = KC.text3)
                    else if (pickupText.isNotBlank()) KText("Tanggal tidak dikenali (TTTT-BB-HH); PO dicatat tanpa tanggal ambil.", size = 11, color = KC.danger)
                }
            }
            item {
                Column {
                    KText("📝 Catatan", size = 13, weight = FontWeight.Bold)
                    VSpace(6)
                    KTextField(notes, onNotes, Modifier.fillMaxWidth(), placeholder = "Catatan pesanan (opsional)", size = 14, bg = KC.bg, padV = 10)
                }
            }
            item { KText("🧾 Pesanan (${list.sumOf { it.qty }} item)", size = 13, weight = FontWeight.Bold) }
            items(list.size, key = PoDetailStepItemsKey({ "l:" + it.key }, list),
                contentType = PoDetailStepItemsContentType(PoDetailStepDefaultContentType, list)) { i ->
                val line = list[i]
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    KText(line.name + if (line.variantName.isNotBlank()) " — " + line.variantName else "", Modifier.weight(1f), size = 13)
                    HSpace(8)
                    KText("×${line.qty}  ${Fmt.rp(line.subtotal)}", size = 12, mono = true)
                }
            }
            item {
                Column {
                    HLine(Modifier.padding(vertical = 6.dp))
                    // The discount row shows subtotal minus total, so it matches whatever discount
                    // the flow applied.
                    if (total < subtotal) {
                        PoSumRow("Subtotal", Fmt.rp(subtotal), KC.text2)
                        PoSumRow("Kupon ${picked?.first?.code ?: ""}", "−" + Fmt.rp(subtotal - total), KC.primaryDk)
                    }
                    PoSumRow("Total", Fmt.rp(total), bold = true)
                }
            }
            item {
                PoCouponCard(catalog, picked, couponMsg.ifEmpty { null }, onCheckCoupon, onClearCoupon,
                    "Kupon memotong total PO. Dicek di perangkat; kuota dicocokkan saat sinkron.")
            }
            item {
                KCard(Modifier.fillMaxWidth()) {
                    KText("💰 Uang muka (DP)", size = 13, weight = FontWeight.Bold)
                    VSpace(8)
                    KTextField(dpText, onDpText, Modifier.fillMaxWidth(), placeholder = "0", size = 18, radius = 12,
                        keyboardType = KeyboardType.Number, textAlign = TextAlign.End, money = true, bold = true)
                    VSpace(8)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf("Tanpa DP" to 0.0, "30%" to 0.3, "50%" to 0.5, "Lunas" to 1.0).forEach { (label, pct) ->
                            val value = if (pct >= 1.0) total else PoMath.dpFromPercent(total, pct)
                            val onClick = remember(onDpText, value) { PoDetailStepDpClick(onDpText, value) }
                            // A chip lights up when dp equals its value cut to a whole number.
                            // Tanpa DP lights up for any dp of 0 or less, which covers an empty
                            // field.
                            val on = if (value > 0.0) dp == value.toLong().toDouble() else dp <= 0.0
                            Box(
                                Modifier.weight(1f).clip(RoundedCornerShape(9.dp)).background(if (on) KC.successLt else Color.White)
                                    .border(1.5.dp, if (on) KC.primary else KC.border, RoundedCornerShape(9.dp))
                                    .clickable(onClick = onClick).padding(vertical = 9.dp),
                                contentAlignment = Alignment.Center,
                            ) { KText(label, size = 12, weight = FontWeight.Bold, color = if (on) KC.primaryDk else KC.text2, maxLines = 1) }
                        }
                    }
                    VSpace(6)
                    // Example: total 200,000 with dp 50,000 shows 150,000 left, and a DP above the
                    // total shows 0.
                    KText(
                        if (dp > 0) "Sisa setelah DP: ${Fmt.rp(maxOf(0.0, total - dp))}" else "Tanpa DP: seluruh tagihan dibayar saat pelunasan.",
                        size = 11, color = KC.text3,
                    )
                }
            }
            if (error.isNotBlank()) item { PoNote(error, KC.dangerLt, Color(0xFFA31B1B)) }
        }
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            KButton("‹ Produk", onBack, outlined = true)
            // The label follows the DP, as onNext does: with a DP the next step is payment;
            // without one the PO is saved straight away.
            KButton(if (dp > 0) "Bayar DP ›" else "✅ Simpan PO", onNext, Modifier.weight(1f), color = KC.primary)
        }
    }
}
