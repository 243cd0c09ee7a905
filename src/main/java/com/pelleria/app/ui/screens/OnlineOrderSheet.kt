/*
 * Shows orders from the online shop as a full-screen sheet that moves between four views held in
 * one MutableState<OoView>: the list, one order's detail, payment, and the receipt.
 * OnlineOrderSheet owns that state and the back step; OoContent switches on it and gives each view
 * callbacks that write the next view, so navigation is only ever a write to view.value. Order data
 * is read from MainViewModel flows (ooList, oo, ooItems, ooOps, stock, catalog), and changes go
 * back through its calls such as changeOoStatus and completeOo. The payment view keeps local state
 * for method, cash, unique code, proof photo and coupon, and it checks the coupon again with
 * CouponEngine on each recomposition before the coupon can lower the amount due.
 */
package com.pelleria.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.pelleria.app.data.OoListItem
import com.pelleria.app.data.local.OoEntity
import com.pelleria.app.data.local.OoItemEntity
import com.pelleria.app.domain.CartLine
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.CouponEngine
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.OoMath
import com.pelleria.app.domain.OoOp
import com.pelleria.app.domain.OoStatus
import com.pelleria.app.domain.PoMath
import com.pelleria.app.print.OoReceiptBuilder
import com.pelleria.app.ui.HSpace
import com.pelleria.app.ui.KButton
import com.pelleria.app.ui.KFullScreen
import com.pelleria.app.ui.KSwitch
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.KTextField
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.OoPayDone
import com.pelleria.app.ui.Pill
import com.pelleria.app.ui.ScanIcon
import com.pelleria.app.ui.Toast
import com.pelleria.app.ui.VSpace
import com.pelleria.app.ui.theme.KC
import kotlinx.coroutines.flow.collectLatest
import java.io.File

// =====================================================================
// ORDER ONLINE — daftar order dari toko online, detail dengan cek stok,
// ubah status, bayar (metode, kupon, bukti) & selesaikan, lalu struk.
// =====================================================================

/** Warna nominal total Order Online. */
internal val OO_ORANGE = KC.accent

/** Label metode bayar order, sama dengan yang tercetak di struk ("cod" → Tunai). */
internal fun ooMethodLabel(method: String): String = OoReceiptBuilder.methodLabel(method).ifBlank { "-" }

/**
 * Layar Order Online untuk Sheet.OnlineOrder. Tombol kembali (atas atau Back) mundur satu layar:
 * bayar → detail, detail/struk → daftar, daftar → tutup.
 */
@Composable
fun OnlineOrderSheet(vm: MainViewModel) {
    // The view state sits above KFullScreen so the back lambda and the content read and write the
    // same value; remember keeps it across recompositions, but it starts at Home each time the
    // sheet enters composition.
    val view = remember { mutableStateOf<OoView>(OoView.Home) }
    // This lambda picks the previous view: Pay steps back to Detail of the same id, and Detail or
    // Struk (anything that is not Pay or Home) goes to Home. On Home the sheet itself closes
    // through closeSheet.
    KFullScreen({
        val v = view.value
        if (v is OoView.Home) vm.closeSheet()
        else view.value = if (v is OoView.Pay) OoView.Detail(v.id) else OoView.Home
    }) { OoContent(vm, view) }
}

/**
 * Routes the current view to its screen: opening a card sets Detail(id), Bayar sets Pay(id), a
 * finished payment sets Struk(done), and closing the receipt sets Home again.
 */
@Composable
private fun OoContent(model: MainViewModel, view: MutableState<OoView>) {
    // The toast is held here; collectLatest hands each model event to OoContentToastLambda and
    // cancels the handling of an older event when a newer one arrives.
    val toast = remember { mutableStateOf<Toast?>(null) }
    // Sheet ini menutupi layar kasir, jadi toast model ditampilkan di sini juga.
    LaunchedEffect(Unit) { model.events.collectLatest(OoContentToastLambda(toast)) }
    // The Box lets the toast below draw over the Column.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The when subject is bound to v so each branch gets the smart-cast id or done value.
            when (val v = view.value) {
                is OoView.Home -> OoHome(model) { view.value = OoView.Detail(it) }
                is OoView.Detail -> OoDetail(model, v.id) { view.value = OoView.Pay(v.id) }
                is OoView.Pay -> OoPayView(model, v.id, { view.value = OoView.Detail(v.id) }) { view.value = OoView.Struk(it) }
                is OoView.Struk -> OoStruk(model, v.done) { view.value = OoView.Home }
            }
        }
        // The toast is placed after the Column, so it is drawn on top of whichever view is
        // showing.
        toast.value?.let { SheetToast(it) }
    }
}

// ─── Daftar order ─────────────────────────────────────────────────────────────

@Composable
private fun OoHome(model: MainViewModel, onOpen: (Long) -> Unit) {
    // The context is used both for the camera permission check and for each card's WhatsApp
    // intent.
    val ctx = LocalContext.current
    // The list is kept as a State rather than its value, because the scan, pill and empty-list
    // helpers receive it and read the current list when they run.
    val all = model.ooList.collectAsStateWithLifecycle()
    // The filter holds either "all" or one status string. It is combined with the search text
    // below.
    val filter = remember { mutableStateOf("all") }
    val query = remember { mutableStateOf("") }
    // Both conditions must hold. For example, with filter PENDING and query "08", only pending
    // orders whose number, name or phone passes OoMath.matches for "08" are kept.
    val list = all.value.filter {
        (filter.value == "all" || it.o.status == filter.value) &&
            OoMath.matches(it.o.orderNo, it.o.customerName, it.o.customerPhone, query.value)
    }
    // Hitungan per status dari seluruh daftar, tidak terpengaruh pencarian.
    val counts = all.value.groupingBy { it.o.status }.eachCount()
    // The pill list is "all" first, then the FLOW statuses in order, then CANCELLED. Each pill's
    // key is the status string used both to set the filter and to look up its count.
    val pills = listOf("all" to "Semua") +
        (OoStatus.FLOW + OoStatus.CANCELLED).map { it to "${OoStatus.icon(it)} ${OoStatus.label(it)}" }
    // Remembered on model and onOpen so the same callback object survives recompositions. Because
    // it holds the State objects themselves, it reads the current list, filter and query at scan
    // time.
    val onScan = remember(model, onOpen) { OoScanResultLambda(onOpen, model, all, filter, query) }
    // The scanner's result goes to onScan, which is onOrderScanResult with the list state bound.
    val scan = rememberLauncherForActivityResult(ScanContract()) { onScan(it) }
    // If the camera permission is denied, nothing happens and no scan starts.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startOoScan(scan)
    }
    // Mulai pindai bila izin kamera ada, selain itu minta izin dulu.
    fun scanClick() {
        // The permission is checked at click time, so a permission granted later in settings lets
        // the scan start directly.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startOoScan(scan)
        else camera.launch(Manifest.permission.CAMERA)
    }
    // These item helpers are rebuilt on every composition, so they always see the current filtered
    // list and counts.
    val pillItem = OoPillItem(pills, counts, all, filter)
    val cardItem = OoCardItem(list, ctx, onOpen)
    // The count of new (PENDING) orders comes from the whole list, so it ignores both the filter
    // and the search text.
    val baru = counts[OoStatus.PENDING] ?: 0

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            KText("🛒 Order Online", size = 16, weight = FontWeight.ExtraBold)
            VSpace(8)
            KTextField(
                query.value, { query.value = it }, Modifier.fillMaxWidth(),
                placeholder = "Cari no order, nama atau telepon…", size = 14, bg = KC.bg, padV = 9,
                trailing = { Box(Modifier.clickable { scanClick() }.padding(4.dp)) { ScanIcon() } },
            )
            // The banner appears only while pending orders exist and the pending filter is not
            // already selected. Tapping it sets the filter to PENDING.
            if (baru > 0 && filter.value != OoStatus.PENDING) {
                VSpace(8)
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(KC.warnLt)
                        .clickable(onClick = OoHomeFilterLambda(OoStatus.PENDING, filter)).padding(horizontal = 12.dp, vertical = 8.dp)
                ) { KText("🔔 $baru order baru menunggu — lihat", size = 12, weight = FontWeight.Bold, color = KC.warnDk) }
            }
        }
        // A horizontal row of status pills, one per entry in pills.
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keys are the status strings. Lazy list keys must be unique, so FLOW plus CANCELLED
            // must not repeat a status or the "all" key.
            items(
                count = pills.size,
                key = OoPillKeyWrapper({ it.first }, pills),
                contentType = OoPillContentTypeWrapper(OoPillKeyDefault, pills),
            ) { pillItem.invoke(this, it) }
        }
        // weight(1f) gives the list all the height between the header and the sync button.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // When the filtered list is empty, one placeholder item is added. It receives the
            // unfiltered list, not the filtered one.
            if (list.isEmpty()) item { OoHomeEmptyItem(all).invoke(this) }
            // Rows are keyed by order id, so each card keeps its identity when a sync reorders or
            // refreshes the list.
            items(
                count = list.size,
                key = OoCardKeyWrapper({ it.o.id }, list),
                contentType = OoCardContentTypeWrapper(OoCardKeyDefault, list),
            ) { cardItem.invoke(this, it) }
        }
        // The sync button stays pinned below the list.
        Box(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 8.dp)) {
            // The button starts a sync through the model; new orders reach this list only through
            // the ooList flow.
            KButton("🔄 Sinkronkan", model::syncNow, Modifier.fillMaxWidth(), outlined = true, size = 12, padV = 9)
        }
    }
}

/** Satu kartu order di daftar. */
@Composable
internal fun OoCard(item: OoListItem, ctx: Context, onClick: () -> Unit) {
    // Each card shows only fields of the order entity plus the review and pending flags of the
    // list item.
    val o = item.o
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(KC.bg)
            .clickable(onClick = onClick).padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) with maxLines 1 keeps a long order number from pushing the status badge
            // off the row.
            KText(o.orderNo, Modifier.weight(1f), 13, FontWeight.ExtraBold, mono = true, maxLines = 1)
            OoStatusBadge(o.status)
        }
        VSpace(4)
        if (o.customerName.isNotBlank()) KText("👤 ${o.customerName}", size = 12, color = KC.text2)
        // The method label comes from ooMethodLabel, so a method with a blank label shows as "-".
        KText("🕐 ${Fmt.dmyHm(o.createdAtMs)} · ${ooMethodLabel(o.paymentMethod)}", size = 11, color = KC.text3)
        VSpace(4)
        Row(verticalAlignment = Alignment.CenterVertically) {
            KText(Fmt.rp(o.total), Modifier.weight(1f), 16, FontWeight.ExtraBold, OO_ORANGE, mono = true)
            // Order siap diambil: kabari pelanggan lewat WhatsApp.
            if (o.status == OoStatus.READY && OoMath.waNumber(o.customerPhone).isNotEmpty()) {
                // The WhatsApp button appears only for READY orders whose phone gives a non-empty
                // number from OoMath.waNumber.
                KButton("💬 WA", { openWaReady(ctx, o) }, color = KC.primary, size = 11, padV = 6, padH = 10)
            }
        }
        // Review is checked first, so a card shows at most one tag, and "needs review" wins over
        // "not sent".
        if (item.review) {
            VSpace(6); OoTag("⚠ Perlu ditinjau", KC.dangerLt, KC.danger)
        } else if (item.pending) {
            VSpace(6); OoTag("⏳ Belum terkirim", KC.warnLt, KC.warnDk)
        }
    }
}

/**
 * Hasil pindai di daftar order: nomor order yang sama persis membuka order itu; selain itu kode
 * masuk ke kolom cari dengan filter "Semua", dan bila tak ada yang cocok muncul pesan.
 */
internal fun onOrderScanResult(
    openOrder: (Long) -> Unit,
    vm: MainViewModel,
    items: State<List<OoListItem>>,
    filter: MutableState<String>,
    query: MutableState<String>,
    result: ScanIntentResult,
) {
    // A cancelled scan gives null contents and is ignored.
    val code = result.contents?.trim().orEmpty()
    // A scan that is empty or only whitespace is ignored.
    if (code.isEmpty()) return
    // The match ignores case. For example, a scan of "oo-7 " trims to "oo-7" and opens order
    // "OO-7" even when the current filter would hide it.
    val exact = items.value.firstOrNull { it.o.orderNo.equals(code, true) }
    // An exact hit opens that order and leaves the search text and filter unchanged.
    if (exact != null) { openOrder(exact.o.id); return }
    // The filter is reset to "all" so the search covers orders in every status.
    filter.value = "all"
    query.value = code
    // When nothing matches, an error toast appears but the scanned code stays in the search field.
    if (items.value.none { OoMath.matches(it.o.orderNo, it.o.customerName, it.o.customerPhone, code) }) {
        vm.toastError("Order $code tidak ditemukan. Sinkronkan dulu bila order baru masuk.")
    }
}

/**
 * The scanner starts with a prompt, without a beep, and with the orientation unlocked.
 */
private fun startOoScan(launcher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>) {
    // The result comes back to the launcher's callback in OoHome.
    launcher.launch(ScanOptions().setPrompt("Arahkan kamera ke kode order").setBeepEnabled(false).setOrientationLocked(false))
}

/**
 * Opens a wa.me link to the customer's number with a ready-for-pickup message.
 */
private fun openWaReady(context: Context, o: OoEntity) {
    // The message is URL-encoded because it goes into the text query parameter.
    val text = Uri.encode(OoMath.waReadyText(o.customerName, o.orderNo))
    // Tanpa aplikasi yang bisa membuka tautan, tidak terjadi apa-apa.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context passed in is not an
        // Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/${OoMath.waNumber(o.customerPhone)}?text=$text"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

// ─── Detail order ─────────────────────────────────────────────────────────────

@Composable
private fun OoDetail(model: MainViewModel, id: Long, onPay: () -> Unit) {
    // remember(id) keeps one flow per order id, so collecting does not restart on each
    // recomposition. The value is null until the flow first emits.
    val order = remember(id) { model.oo(id) }.collectAsStateWithLifecycle(null).value
    // The items are kept as a State and passed to OoDetailContent, which reads them when it draws.
    val items = remember(id) { model.ooItems(id) }.collectAsStateWithLifecycle(emptyList())
    val ops = remember(id) { model.ooOps(id) }.collectAsStateWithLifecycle(emptyList()).value
    // The stock book is passed as State for the per-item stock check in OoDetailContent.
    val book = model.stock.collectAsStateWithLifecycle()
    // busy blocks a second status change while one is being saved.
    val busy = remember { mutableStateOf(false) }
    // A cancel needs two taps: the bottom button shows this confirmation, and only "Ya, batalkan"
    // sends the change.
    val cancelConfirm = remember { mutableStateOf(false) }
    // A null order covers both a missing order and the moment before the first emission. Nothing
    // else is drawn in either case.
    if (order == null) {
        KText("Order tidak ditemukan.", Modifier.padding(16.dp), size = 13, color = KC.text3)
        return
    }
    // A final status hides the status pills and the bottom pay and cancel buttons.
    val isFinal = OoStatus.isFinal(order.status)
    // Built each composition from the current order, the items State, the final flag and the stock
    // book.
    val detail = OoDetailContent(order, items, isFinal, book)

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                KText(order.orderNo, Modifier.weight(1f), 16, FontWeight.ExtraBold, mono = true)
                OoStatusBadge(order.status)
            }
            VSpace(6)
            if (order.customerName.isNotBlank()) KText("👤 ${order.customerName}", size = 13, color = KC.text2)
            if (order.customerPhone.isNotBlank()) KText("📞 ${order.customerPhone}", size = 13, color = KC.text2)
            KText("🕐 ${Fmt.dmyHm(order.createdAtMs)}", size = 12, color = KC.text3)
            if (order.customerNote.isNotBlank()) { VSpace(6); PoNote("📝 ${order.customerNote}", KC.bg, KC.text2) }
            VSpace(12)
            KText("Item pesanan", size = 13, weight = FontWeight.Bold)
            // The item list is drawn inside this Column's scope.
            detail.invoke(this)

            if (!isFinal) {
                VSpace(14)
                KText("Ubah status", size = 13, weight = FontWeight.Bold)
                VSpace(6)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only these four statuses can be picked here. Completion goes through the
                    // payment view, and cancelling goes through the confirmation.
                    listOf(OoStatus.PENDING, OoStatus.CONFIRMED, OoStatus.PROCESSING, OoStatus.READY).forEach { t ->
                        Pill("${OoStatus.icon(t)} ${OoStatus.label(t)}", order.status == t) {
                            // A tap on the current status, or while a change is saving, does nothing.
                            if (!busy.value && order.status != t) {
                                // busy is set before the call, and the lambda passed as the third
                                // argument clears it. If that lambda is never called, the pills
                                // stay locked until this view leaves composition.
                                busy.value = true
                                model.changeOoStatus(order, t, { busy.value = false })
                            }
                        }
                    }
                }
            }
            // The confirmation row shows only after the cancel button is tapped.
            if (cancelConfirm.value) {
                VSpace(12)
                PoNote("Batalkan order ${order.orderNo}?", KC.warnLt, KC.warnDk)
                VSpace(6)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    KButton("Tidak", { cancelConfirm.value = false }, Modifier.weight(1f), outlined = true)
                    KButton("Ya, batalkan", {
                        cancelConfirm.value = false
                        // The cancel call has no busy guard and no completion callback. The view
                        // changes only when the order flow emits a new status.
                        model.changeOoStatus(order, OoStatus.CANCELLED)
                    }, Modifier.weight(1f), color = KC.danger)
                }
            }
            // The history lists only the ops made on this device for this order, read from
            // ooOps(id).
            if (ops.isNotEmpty()) {
                VSpace(14)
                KText("Riwayat di perangkat ini", size = 13, weight = FontWeight.Bold)
                // A COMPLETE op shows its method and kas amount; any other op shows its target
                // status.
                ops.forEach { op ->
                    val what = if (op.kind == OoOp.COMPLETE) "Selesai · ${ooMethodLabel(op.method)} ${Fmt.rp(op.kasAmount)}"
                        else "Status → ${OoStatus.label(op.target)}"
                    // Checks run in order: synced beats error, and error beats pending. An op with
                    // syncedAtMs set shows as sent even if lastError is still filled.
                    val (sync, color) = when {
                        op.syncedAtMs != null -> "✓ terkirim" to KC.primaryDk
                        op.lastError != null -> "⚠ ${op.lastError}" to KC.danger
                        else -> "⏳ belum terkirim" to KC.warnDk
                    }
                    KText("${Fmt.dmyHm(op.createdAtMs)} · $what · $sync", Modifier.padding(top = 4.dp), size = 11, color = color)
                }
            }
            VSpace(12)
        }
        // The bottom bar follows the same isFinal rule as the status pills.
        if (!isFinal) {
            Row(
                Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                KButton("❌ Batalkan", { cancelConfirm.value = true }, Modifier.weight(1f), outlined = true, size = 12)
                // Bayar only switches to the Pay view; nothing is saved yet.
                KButton("💳 Bayar & selesai", onPay, Modifier.weight(1f), color = KC.primary, size = 12)
            }
        }
    }
}

// ─── Bayar & selesaikan ───────────────────────────────────────────────────────

@Composable
private fun OoPayView(model: MainViewModel, id: Long, onBack: () -> Unit, onDone: (OoPayDone) -> Unit) {
    // Same per-id flows as the detail view, so a status change made elsewhere reaches this screen
    // at once.
    val order = remember(id) { model.oo(id) }.collectAsStateWithLifecycle(null).value
    val items = remember(id) { model.ooItems(id) }.collectAsStateWithLifecycle(emptyList())
    // A null catalog turns coupon entry off, as shown in the coupon section below.
    val catalog = model.catalog.collectAsStateWithLifecycle().value
    // An empty method means the cashier has not picked one yet; the order's own method is used
    // instead.
    val method = remember { mutableStateOf("") }
    // The cash text holds digits only; the input filter below strips everything else.
    val cash = remember { mutableStateOf("") }
    // The unique code is off at the start and is turned off again each time the method changes.
    val uniqueOn = remember { mutableStateOf(false) }
    // The unique value is drawn once from 10..99 when the view enters composition. It stays the
    // same while the view is shown and is drawn again when Pay is reopened.
    val uniqueVal = remember { (10..99).random() }
    // Path foto bukti; "" = belum ada.
    val proof = remember { mutableStateOf("") }
    // This is the text being typed; couponId below holds the coupon that was actually accepted.
    val code = remember { mutableStateOf("") }
    val couponId = remember { mutableStateOf<Long?>(null) }
    val couponMsg = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // confirmed is set only when the payment call returns no error. It tells the dispose step not
    // to discard the proof file.
    val confirmed = remember { mutableStateOf(false) }
    // Leaving without a confirmed payment drops the proof taken here.
    DisposableEffect(Unit) { onDispose { if (!confirmed.value) model.discardPoProof(proof.value.ifBlank { null }) } }
    // A null order also covers the moment before the flow first emits.
    if (order == null || OoStatus.isFinal(order.status)) {
        // A final order shows only a back button, so a second completion cannot start from here.
        Column(Modifier.padding(16.dp)) {
            KText("Order ini sudah selesai atau dibatalkan.", size = 13, color = KC.text3)
            VSpace(10)
            KButton("← Kembali", onBack, Modifier.fillMaxWidth())
        }
        return
    }
    // The order's own method is the starting choice ("cod" → cash).
    val m = method.value.ifEmpty { OoMath.methodToApp(order.paymentMethod) }
    // Today's date in server format is the reference for the coupon's validity window.
    val today = Fmt.serverDate(System.currentTimeMillis())
    // The order items become cart lines, so product or variant coupons can be checked the same way
    // as in the cashier cart.
    val lines = items.value.map { OoMath.itemToCartLine(it) }
    // The coupon is looked up by id on each composition. If a catalog refresh removes it, coupon
    // becomes null and the discount drops.
    val coupon = couponId.value?.let { cid -> catalog?.coupons?.firstOrNull { it.id == cid } }
    // The check runs again on every recomposition against the current items and subtotal, not only
    // when the code is applied.
    val check = if (coupon != null && catalog != null)
        CouponEngine.validate(coupon, lines, order.subtotal, today) { x -> catalog.productLabel(x.productId, x.variantId) }
    else null
    // Only a coupon that still validates reaches the payment; its discount never passes the total.
    val applicable = if (check != null && check.ok) coupon?.id else null
    // The discount is capped at the order total. For example, with a total of 50000 and a coupon
    // discount of 60000, disc is 50000 and due is payTotal(0, m, uc).
    val disc = if (applicable != null) minOf(check!!.discount, order.total) else 0.0
    // The unique code adds nothing unless the switch is on; PoMath.uniqueFor then decides the
    // amount for the chosen method.
    val uc = if (uniqueOn.value) PoMath.uniqueFor(m, uniqueVal) else 0
    // due is the amount after the discount, passed through OoMath.payTotal with the method and
    // unique code.
    val due = OoMath.payTotal(order.total - disc, m, uc)
    // Empty cash text counts as 0, so the change line stays hidden until the amount covers due.
    val paidCash = cash.value.toDoubleOrNull() ?: 0.0
    // Remembered on these keys. The items are passed as State, so the lambda reads the current
    // items when the cashier confirms.
    val onPay = remember(model, order, onDone, applicable, items) { OoPayConfirmLambda(model, order, onDone, applicable, items) }

    // Changing method throws away method-specific input, so a proof taken for one method never
    // goes with another.
    fun setMethod(k: String) {
        // Changing method drops the proof and turns the unique code off.
        model.discardPoProof(proof.value.ifBlank { null })
        proof.value = ""; uniqueOn.value = false; error.value = ""; method.value = k
    }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            KText("Bayar ${order.orderNo}", size = 16, weight = FontWeight.ExtraBold)
            if (order.customerName.isNotBlank()) KText("👤 ${order.customerName}", size = 12, color = KC.text2)
            VSpace(12)
            KText("Metode pembayaran", size = 13, weight = FontWeight.Bold)
            VSpace(6)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The three method keys match the keys PoMath and OoMath are given. Tapping the
                // current method does nothing, so its proof is kept.
                listOf("cash" to "💵 Tunai", "qris" to "📱 QRIS", "transfer" to "🏦 Transfer").forEach { (k, lbl) ->
                    Pill(lbl, m == k) { if (m != k) setMethod(k) }
                }
            }
            // The unique-code switch and the proof block appear only for methods that
            // PoMath.proofAllowed accepts.
            if (PoMath.proofAllowed(m)) {
                VSpace(10)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    KText("Kode unik (+$uniqueVal)", Modifier.weight(1f), size = 13, color = KC.text2)
                    KSwitch(uniqueOn.value) { uniqueOn.value = !uniqueOn.value }
                }
                VSpace(10)
                // PoMath.proofRequired only sets the WAJIB or OPSIONAL tag here; whether a missing
                // proof is refused is left to completeOo.
                OoProof(model, proof, PoMath.proofRequired(m))
            }

            VSpace(14)
            KText("Kupon", size = 13, weight = FontWeight.Bold)
            VSpace(6)
            // An order that already carries an online discount gets no local coupon entry,
            // whatever the catalog state.
            when {
                order.discount > 0 -> PoNote("Order ini sudah memakai kupon dari toko online.", KC.blueLt, KC.blueDk)
                catalog == null -> PoNote("Katalog belum siap, kupon belum bisa dipakai.", KC.bg, KC.text3)
                else -> {
                    // The apply helper is remembered on the catalog, lines, order and date. It
                    // writes its result into couponMsg and couponId.
                    val apply = remember(catalog, lines, order, today) { OoPayApplyCodeRef(catalog, lines, order, today, couponMsg, couponId) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        KTextField(code.value, { code.value = it }, Modifier.weight(1f), placeholder = "Kode kupon", size = 14, padV = 9)
                        HSpace(8)
                        KButton("Pakai", { apply(code.value) }, size = 12, padV = 10, padH = 14)
                    }
                    // couponMsg shows only apply failures; the status of an accepted coupon
                    // appears in the row below.
                    if (couponMsg.value.isNotEmpty()) KText(couponMsg.value, Modifier.padding(top = 4.dp), size = 11, color = KC.danger)
                    // An accepted coupon can later stop validating. It then stays listed with the
                    // engine's message in red, and no discount is taken.
                    if (coupon != null) {
                        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            KText(
                                if (applicable != null) "🎟 ${coupon.code}: −${Fmt.rp(disc)}" else "🎟 ${coupon.code}: ${check?.message.orEmpty()}",
                                Modifier.weight(1f), size = 12, weight = FontWeight.Bold,
                                color = if (applicable != null) KC.primaryDk else KC.danger,
                            )
                            // Hapus clears both the coupon and the message; the typed code is
                            // kept.
                            Box(Modifier.clickable { couponId.value = null; couponMsg.value = "" }.padding(4.dp)) {
                                KText("Hapus", size = 12, weight = FontWeight.Bold, color = KC.danger)
                            }
                        }
                    }
                }
            }

            VSpace(14)
            // The summary shows the order total, then the discount and the unique code only when
            // they are above zero.
            PoSumRow("Total order", Fmt.rp(order.total), KC.text2)
            if (disc > 0) PoSumRow("Kupon", "−${Fmt.rp(disc)}", KC.primaryDk)
            if (uc > 0) PoSumRow("Kode unik", Fmt.rp(uc.toDouble()), KC.text2)
            Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                KText("Total bayar", Modifier.weight(1f), size = 14, weight = FontWeight.ExtraBold, upper = true)
                KText(Fmt.rp(due), size = 16, weight = FontWeight.ExtraBold, color = OO_ORANGE, mono = true)
            }
            // Cash entry appears only for the cash method.
            if (m == "cash") {
                VSpace(10)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    KTextField(
                        cash.value, { v -> cash.value = v.filter { it.isDigit() }.take(12) }, Modifier.weight(1f),
                        placeholder = "Uang diterima", size = 15, keyboardType = KeyboardType.Number, money = true, mono = true,
                    )
                    HSpace(8)
                    // Uang pas rounds due to a whole amount. For example, 15500.4 becomes "15500".
                    KButton("Uang pas", { cash.value = Math.round(due).toString() }, outlined = true, size = 12, padV = 10, padH = 12)
                }
                // The change line appears only when the cash covers the amount due.
                if (paidCash >= due) KText("Kembalian ${Fmt.rp(PoMath.change(paidCash, due))}", Modifier.padding(top = 6.dp), size = 13, weight = FontWeight.Bold, color = KC.primaryDk)
            }
            // The error comes from the last confirm attempt and is cleared when the method changes
            // or a confirm succeeds.
            if (error.value.isNotEmpty()) { VSpace(10); PoNote(error.value, KC.dangerLt, KC.danger) }
            VSpace(12)
        }
        Box(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp)) {
            // All values are read at tap time, so the payment uses the method, amount, code and
            // proof currently on screen.
            KButton("✅ Bayar & selesaikan", {
                // Only cash uses the typed amount; other methods are taken as paid in full.
                val err = onPay(m, if (m == "cash") paidCash else due, uc, proof.value)
                // On success the view is left through onDone, which completeOo receives; confirmed
                // keeps the proof file when the view is disposed.
                if (err == null) { confirmed.value = true; error.value = "" } else error.value = err
            }, Modifier.fillMaxWidth(), color = KC.primary)
        }
    }
}

/** Tangkap kode kupon: cari di katalog lalu cek syaratnya terhadap item order. */
internal fun ooPayApplyCode(
    catalog: Catalog,
    cartLines: List<CartLine>,
    order: OoEntity,
    today: String,
    couponMsg: MutableState<String>,
    couponId: MutableState<Long?>,
    code: String,
) {
    // The code is trimmed and upper-cased before the lookup. For example, " hemat10 " becomes
    // "HEMAT10", so catalog codes must be stored in upper case to match.
    val c = code.trim().uppercase()
    // An empty code sets the message and leaves couponId unchanged.
    if (c.isEmpty()) { couponMsg.value = "Kode kupon tidak boleh kosong."; return }
    // The first catalog coupon with that exact code is used.
    val coupon = catalog.coupons.firstOrNull { it.code == c }
    if (coupon == null) { couponMsg.value = "Kupon tidak ditemukan atau tidak aktif."; return }
    // The check uses the order subtotal and the items as cart lines, the same inputs OoPayView
    // uses each time it checks again.
    val r = CouponEngine.validate(coupon, cartLines, order.subtotal, today) { x -> catalog.productLabel(x.productId, x.variantId) }
    // A failed check leaves any coupon applied earlier in place.
    if (r.ok) { couponId.value = coupon.id; couponMsg.value = "" } else couponMsg.value = r.message
}

/** Selesaikan order dengan pembayaran ini; null bila sedang disimpan, selain itu pesan galat. */
internal fun ooPayConfirm(
    model: MainViewModel,
    order: OoEntity,
    onDone: (OoPayDone) -> Unit,
    couponId: Long?,
    items: State<List<OoItemEntity>>,
    method: String,
    paid: Double,
    uniqueCode: Int,
    proofPath: String,
): String? = model.completeOo(order, method, paid, uniqueCode, proofPath.ifBlank { null }, onDone, couponId, items.value)

/** Foto bukti pembayaran (QRIS/transfer) dari kamera. */
@Composable
private fun OoProof(model: MainViewModel, proof: MutableState<String>, required: Boolean) {
    // The camera helper writes the new photo's path into proof.
    val takeProofPhoto = rememberProofCamera(model, proof)
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(KC.bg).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            KText("📎 Bukti pembayaran", Modifier.weight(1f), size = 13, weight = FontWeight.Bold)
            // The tag only marks whether proof is required or optional.
            OoTag(if (required) "WAJIB" else "OPSIONAL", if (required) KC.dangerLt else Color.White, if (required) KC.danger else KC.text2)
        }
        VSpace(8)
        // An empty path means no photo yet, so the take-photo button shows.
        if (proof.value.isEmpty()) {
            KButton("📷 Ambil foto", { takeProofPhoto() }, Modifier.fillMaxWidth(), outlined = true, size = 12, padV = 10)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The thumbnail is loaded from the file at the stored path.
                AsyncImage(File(proof.value), "Bukti pembayaran", Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
                HSpace(10)
                KText("✅ Bukti terlampir", Modifier.weight(1f), size = 12, weight = FontWeight.SemiBold, color = KC.primaryDk)
                // Ulangi opens the camera again through the same helper.
                Box(Modifier.clickable { takeProofPhoto() }.padding(4.dp)) { KText("Ulangi", size = 12, weight = FontWeight.Bold, color = KC.blue) }
                // The file is discarded first, then the path is cleared, so the proof does not
                // stay on disk after Hapus.
                Box(Modifier.clickable { model.discardPoProof(proof.value); proof.value = "" }.padding(4.dp)) {
                    KText("Hapus", size = 12, weight = FontWeight.Bold, color = KC.danger)
                }
            }
        }
    }
}

// ─── Struk ────────────────────────────────────────────────────────────────────

@Composable
private fun OoStruk(model: MainViewModel, done: OoPayDone, onClose: () -> Unit) {
    // The context is needed to start the share chooser.
    val ctx = LocalContext.current
    // The receipt lines are built once for each finished payment and reused for both the text and
    // printing.
    val lines = remember(done) { model.ooReceiptLines(done) }
    // The on-screen and shared text is made from the same lines that are printed.
    val text = remember(lines) { model.poText(lines) }
    Column(Modifier.fillMaxSize()) {
        KText("🧾 Struk Order Online", Modifier.padding(horizontal = 16.dp), size = 16, weight = FontWeight.ExtraBold)
        Box(
            Modifier.weight(1f).fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(12.dp)).background(KC.bg)
                .verticalScroll(rememberScrollState()).padding(14.dp)
        ) { KText(text, size = 12, mono = true) }
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A blank code prints the receipt without a QR image.
            KButton("🖨 Cetak", { model.printPoLines(lines, "") }, Modifier.weight(1f), size = 12)
            // Sharing sends the receipt as plain text through the system chooser.
            KButton("↗ Bagikan", {
                val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
                ctx.startActivity(Intent.createChooser(send, "Bagikan struk"))
            }, Modifier.weight(1f), size = 12)
            // Selesai goes back to the order list, not to the detail view.
            KButton("Selesai", onClose, Modifier.weight(1f), color = KC.primary, size = 12)
        }
    }
}

// ─── Komponen kecil ───────────────────────────────────────────────────────────

@Composable
private fun OoStatusBadge(status: String) {
    // CONFIRMED and PROCESSING share one color. Any status not listed, including CANCELLED or an
    // unknown value, gets the danger colors.
    val (bg, fg) = when (status) {
        OoStatus.PENDING -> KC.warnLt to KC.warnDk
        OoStatus.CONFIRMED, OoStatus.PROCESSING -> KC.blueLt to KC.blueDk
        // READY uses fixed colors instead of a theme pair.
        OoStatus.READY -> Color(0xFFEDE9FE) to Color(0xFF5B21B6)
        OoStatus.COMPLETED -> KC.successLt to KC.primaryDk
        else -> KC.dangerLt to KC.danger
    }
    OoTag("${OoStatus.icon(status)} ${OoStatus.label(status)}", bg, fg)
}

/**
 * A small rounded label used for status badges, card tags and the proof requirement.
 */
@Composable
private fun OoTag(text: String, bg: Color, fg: Color) {
    // The large corner radius makes the label a pill, and maxLines 1 keeps it on a single row.
    Box(Modifier.clip(RoundedCornerShape(20.dp)).background(bg).padding(horizontal = 9.dp, vertical = 3.dp)) {
        KText(text, size = 10, weight = FontWeight.Bold, color = fg, maxLines = 1)
    }
}
