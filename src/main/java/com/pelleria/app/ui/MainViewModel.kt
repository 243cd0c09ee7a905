/*
 * Holds the cashier app's screen state in one MutableStateFlow of UiState and turns user actions
 * into repository writes, server calls and one-shot toast events. Many read-only lists re-run a
 * per-store flow whenever the store id in the session changes (transformLatest), then stay hot
 * through stateIn with SharingStarted.Eagerly. Write actions share one pattern. They validate
 * synchronously and return an error string. They then build entities with new UUIDs and PENDING
 * status, save them in viewModelScope, toast, and call sync.kick() so the sync manager sends the
 * queued work. Cart stock checks combine pulled catalog stock, unsynced pending units and units
 * held by the cart. Kas, pre-order, online-order, return and printing actions all read the user,
 * permissions and printer address from the same session state.
 */
package com.pelleria.app.ui

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.app.Graph
import com.pelleria.app.data.OoListItem
import com.pelleria.app.data.PoListItem
import com.pelleria.app.data.Repository
import com.pelleria.app.data.SessionState
import com.pelleria.app.data.SessionStore
import com.pelleria.app.data.local.KasEntryEntity
import com.pelleria.app.data.local.KasSessionEntity
import com.pelleria.app.data.local.OoEntity
import com.pelleria.app.data.local.OoItemEntity
import com.pelleria.app.data.local.OoOpEntity
import com.pelleria.app.data.local.OpnameEntity
import com.pelleria.app.data.local.OpnameItemEntity
import com.pelleria.app.data.local.OutboxEntity
import com.pelleria.app.data.local.PoEntity
import com.pelleria.app.data.local.PoItemEntity
import com.pelleria.app.data.local.PoOpEntity
import com.pelleria.app.data.local.ReturEntity
import com.pelleria.app.data.local.ReturItemEntity
import com.pelleria.app.data.remote.ApiClient
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.data.remote.KasCurrentData
import com.pelleria.app.data.remote.KasExtSnapshot
import com.pelleria.app.data.remote.ReturStatus
import com.pelleria.app.domain.BundleSel
import com.pelleria.app.domain.BundleSelection
import com.pelleria.app.domain.CartLine
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.CouponEngine
import com.pelleria.app.domain.ExternalTotals
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.GroupWithPool
import com.pelleria.app.domain.KasDuplicates
import com.pelleria.app.domain.KasGuard
import com.pelleria.app.domain.KasMath
import com.pelleria.app.domain.KasSummary
import com.pelleria.app.domain.MethodTotal
import com.pelleria.app.domain.OoMath
import com.pelleria.app.domain.OoStatus
import com.pelleria.app.domain.OpnameEntry
import com.pelleria.app.domain.OpnameMath
import com.pelleria.app.domain.PaymentRules
import com.pelleria.app.domain.PoLine
import com.pelleria.app.domain.PoMath
import com.pelleria.app.domain.PoStatus
import com.pelleria.app.domain.RefTotal
import com.pelleria.app.domain.ReturBy
import com.pelleria.app.domain.ReturMath
import com.pelleria.app.domain.ReturPick
import com.pelleria.app.domain.ReturnableResult
import com.pelleria.app.domain.ReturnedQty
import com.pelleria.app.domain.StockBook
import com.pelleria.app.domain.selKey
import com.pelleria.app.domain.selectedIn
import com.pelleria.app.domain.stockKey
import com.pelleria.app.domain.toCartLine
import com.pelleria.app.print.KasReportBuilder
import com.pelleria.app.print.OoReceiptBuilder
import com.pelleria.app.print.OoReceiptData
import com.pelleria.app.print.PoReceiptBuilder
import com.pelleria.app.print.PoReceiptData
import com.pelleria.app.print.PoReceiptItem
import com.pelleria.app.print.PoStoreInfo
import com.pelleria.app.print.PrinterDevice
import com.pelleria.app.print.PrinterManager
import com.pelleria.app.print.PrinterState
import com.pelleria.app.print.QrMatrix
import com.pelleria.app.print.QrRaster
import com.pelleria.app.print.RLine
import com.pelleria.app.print.RasterImage
import com.pelleria.app.print.ReceiptBuilder
import com.pelleria.app.sync.SyncManager
import com.pelleria.app.sync.SyncState
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * ViewModel utama — menjembatani repository (dibagi lewat [Graph]), sesi & sinkronisasi.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Collaborators are read from Graph when the ViewModel is constructed. Every action below goes
     * through these fields rather than creating its own clients.
     */
    val session: SessionStore = Graph.session
    val repo: Repository = Graph.repo
    val sync: SyncManager = Graph.sync
    internal val api: ApiClient = Graph.api
    internal val printer: PrinterManager = Graph.printer

    /**
     * Start at KASIR only when the saved session is logged in and a catalog has been pulled before
     * (catalogAtMs > 0). For example, a session that is logged in but has catalogAtMs 0 starts at
     * LOGIN, so logging in runs the catalog download again. Grid mode comes from the saved
     * preference.
     */
    internal val _ui = MutableStateFlow(
        UiState(
            phase = if (session.state.value.loggedIn && session.state.value.catalogAtMs > 0L) Phase.KASIR else Phase.LOGIN,
            gridMode = session.viewGrid(),
        )
    )
    /**
     * Read-only view of the screen state; every mutation goes through _ui.update or a direct
     * assignment inside this class.
     */
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * toast() uses tryEmit on this flow, which has no replay. A toast is therefore lost when no
     * screen is collecting, or when 8 toasts are already waiting for a slow collector. The caller
     * is never suspended.
     */
    private val _events = MutableSharedFlow<Toast>(extraBufferCapacity = 8)
    val events: SharedFlow<Toast> = _events.asSharedFlow()

    init {
        // Error sinkron ditampilkan sebagai toast, sekali per perubahan.
        viewModelScope.launch {
            // distinctUntilChanged means one error string is toasted once, not on every sync state
            // emission. The same error only shows again after lastError has gone back to null or
            // changed in between.
            sync.state.map { it.lastError }.distinctUntilChanged().collect { err ->
                if (err != null) toastError(err)
            }
        }

        // Logo app dari branding server.
        viewModelScope.launch {
            // Branding is asked for once per ViewModel. Only an Ok result updates the stored logo;
            // any failure leaves the previous logo in place.
            val result = api.branding()
            if (result is ApiResult.Ok) {
                session.setAppLogo(result.data.appLogoUrl)
            }
        }
    }

    /**
     * Pass-through of shared state so screens can observe session, sync progress and connectivity
     * without touching the collaborators directly.
     */
    val sessionState: StateFlow<SessionState> = session.state
    val syncState: StateFlow<SyncState> = sync.state
    val online: StateFlow<Boolean> = Graph.network.online
    /**
     * Null until the repository emits a catalog. Eager sharing keeps catalog.value current for the
     * synchronous cart and coupon checks that read it directly, such as addLine and applyCoupon.
     */
    val catalog: StateFlow<Catalog?> = repo.catalog.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Every per-store flow below is keyed on this. When the store id changes, transformLatest
     * cancels the old store's collection, so lists from the previous store stop updating.
     */
    private val storeIdFlow: Flow<Long> = StoreIdFlow(session.state).distinctUntilChanged()

    /**
     * Units changed locally but not yet synced, keyed by string. This map feeds both stock books
     * below, so unsynced sales reduce available stock before the server confirms them.
     */
    val pendingUnits: StateFlow<Map<String, Int>> = storeIdFlow
        .transformLatest<Long, Map<String, Int>> { emitPendingUnits(it, this@MainViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Recent outbox entries for the current store; restarts with an empty list seed whenever the
     * store id changes.
     */
    val outbox: StateFlow<List<OutboxEntity>> = storeIdFlow
        .transformLatest<Long, List<OutboxEntity>> { emitRecent(it, this@MainViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Semua antrean yang belum terkirim: penjualan, retur, opname, PO dan pesanan online. */
    val pendingCount: StateFlow<Int> = storeIdFlow
        .transformLatest<Long, PendingCounts> { PendingCountsCollector(this@MainViewModel).invoke(this, it) }
        .map { c -> sumPendingCounts(c.sales, c.retur, c.opname, c.po, c.oo) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /** Semua antrean yang ditolak server dan perlu ditinjau. */
    val reviewCount: StateFlow<Int> = storeIdFlow
        .transformLatest<Long, ReviewCounts> { ReviewCountsCollector(this@MainViewModel).invoke(this, it) }
        .map { c -> sumReviewCounts(c.sales, c.retur, c.opname, c.po, c.oo) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * Recent stock opnames for the current store, reloaded per store id.
     */
    val opnames: StateFlow<List<OpnameEntity>> = storeIdFlow
        .transformLatest<Long, List<OpnameEntity>> { RecentOpnameCollector(this@MainViewModel).invoke(this, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Stock without the cart's holds: catalog stock combined with unsynced pending units. PO
     * pickup uses this book, so items in an unfinished sale at the counter don't block a pickup.
     */
    val systemStock: StateFlow<StockBook> = combine(catalog, pendingUnits) { cat, pending ->
        SystemStockBook(cat, pending)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, StockBook.EMPTY)

    /**
     * Recent returns for the current store, reloaded per store id.
     */
    val returs: StateFlow<List<ReturEntity>> = storeIdFlow
        .transformLatest<Long, List<ReturEntity>> { RecentReturCollector(this@MainViewModel).invoke(this, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Seeded with a holder whose session is null. Every sale, kas entry and close check below
     * reads .session, so until the database answers, the kas counts as not open.
     */
    val activeKas: StateFlow<KasHolder> = storeIdFlow
        .transformLatest<Long, KasHolder> { ActiveKasCollector(this@MainViewModel).invoke(this, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, KasHolder(false, null))

    /**
     * The most recent closed kas for the store, used by showLastKasReport to open its frozen
     * report.
     */
    val lastClosedKas: StateFlow<KasSessionEntity?> = storeIdFlow
        .transformLatest<Long, KasSessionEntity?> { LastClosedKasCollector(this@MainViewModel).invoke(this, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Keyed on the active kas rather than the store, so the entry list switches when a kas is
     * opened, adopted or closed.
     */
    val kasEntries: StateFlow<List<KasEntryEntity>> = activeKas
        .transformLatest<KasHolder, List<KasEntryEntity>> { KasEntriesCollector(this@MainViewModel).invoke(this, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Summary of the active kas. addKasEntry reads its expected value as the current cash in the
     * drawer.
     */
    val kasSummary: StateFlow<KasSummary?> = activeKas
        .transformLatest<KasHolder, KasSummary?> { emitKasSummary(it, this@MainViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * A second summary of the active kas, built by a separate fallback emitter from the same
     * holder.
     */
    val kasLocalSummary: StateFlow<KasSummary?> = activeKas
        .transformLatest<KasHolder, KasSummary?> { emitKasSummaryFallback(it, this@MainViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Count for the current store, reloaded per store id like the lists above.
     */
    val kasDirtyCount: StateFlow<Int> = storeIdFlow
        .transformLatest<Long, Int> { emitKasDirtyCount(it, this@MainViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    init {
        // Sesi kas yang tadinya aktif lalu tertutup → toko tutup.
        viewModelScope.launch {
            // The collector gets a fresh BooleanRef as memory across emissions. That lets it tell
            // a kas that was active and then closed apart from one that was never open, which is
            // what triggers onStoreClosed.
            activeKas.collect(SessionStateCollector(Ref.BooleanRef(), this@MainViewModel))
        }

        // Pemberitahuan kas dari sinkron ditampilkan sebagai toast, lalu dihapus.
        viewModelScope.launch {
            // Each kas notice from the sync state goes to NoticeToastCollector, which shows it and
            // then clears it as the comment above says.
            KasNoticeFlow(sync.state).collect(NoticeToastCollector(this@MainViewModel))
        }
    }

    /** Reset transaksi berjalan saat toko ditutup; sheet tingkat toko tetap terbuka. */
    internal fun onStoreClosed() {
        // The proof file is deleted before the state update drops proofPath. Reversing the order
        // would lose the path and leave the photo in the proofs folder.
        discardProofFile(_ui.value.proofPath)
        // Resets only the in-progress sale. uniqueVal, category, grid mode and lastReceipt are
        // kept. Store-level sheets (menu, sync, printer, opname, PO, online order) stay open, and
        // any other sheet, such as a bundle or variant picker, is closed.
        _ui.update { s -> s.copy(step = 1, query = "", cart = emptyList(), coupon = null, couponMsg = null,
            custName = "", custPhone = "", showCoupons = false, method = "cash", paidText = "", uniqueOn = false,
            paying = false, proofPath = null,
            sheet = if (s.sheet is Sheet.Menu || s.sheet is Sheet.Sync || s.sheet is Sheet.Printer || s.sheet is Sheet.Opname || s.sheet is Sheet.Po || s.sheet is Sheet.OnlineOrder) s.sheet else Sheet.None,
            bundleSel = emptyMap()) }
    }

    /**
     * Cashier stock also subtracts what the cart holds. The cart lines are passed through
     * distinctUntilChanged, so typing in the search field or other UiState changes don't rebuild
     * the book.
     */
    val stock: StateFlow<StockBook> = combine(
        catalog,
        pendingUnits,
        _ui.cartLines().distinctUntilChanged(),
    ) { cat, pending, cart ->
        CashierStockBook(cat, pending, cart)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, StockBook.EMPTY)

    /** Gabung stok sistem (pull + belum-disinkron) dengan yang dipegang keranjang. */
    private fun freshStock(cart: List<CartLine>): StockBook {
        // Built from the current values rather than the stock flow. A check right after a cart
        // change then sees the cart passed in, not a book that stateIn hasn't recomputed yet. A
        // missing catalog gives an empty base, so nothing counts as available.
        val base = catalog.value?.baseStock.orEmpty()
        val held = StockBook.cartUnits(cart)
        return StockBook(base, pendingUnits.value, held)
    }

    /**
     * Non-suspending emit, so any thread or non-coroutine callback can call it. The error flag
     * decides how the screen styles the toast.
     */
    internal fun toast(msg: String, error: Boolean = false) { _events.tryEmit(Toast(msg, error)) }

    fun toastInfo(msg: String) = toast(msg)

    fun toastError(msg: String) = toast(msg, true)

    /**
     * Today's date in the server's date format, passed to CouponEngine so coupon date windows
     * follow the device clock.
     */
    private fun today(): String = Fmt.serverDate(System.currentTimeMillis())

    /**
     * Pre-order list for the current store, reloaded per store id.
     */
    val poList: StateFlow<List<PoListItem>> = storeIdFlow
        .transformLatest<Long, List<PoListItem>> { emitPoList(it, this@MainViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Online-order list for the current store, reloaded per store id.
     */
    val ooList: StateFlow<List<OoListItem>> = storeIdFlow
        .transformLatest<Long, List<OoListItem>> { emitOoList(it, this@MainViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Return totals for the store, turned into a map by refTotalsByUuid so a sale can look up what
     * has already been refunded against it.
     */
    val returTotals: StateFlow<Map<String, RefTotal>> = storeIdFlow
        .transformLatest<Long, List<RefTotal>> { emitReturTotals(it, this@MainViewModel) }
        .refTotalsByUuid()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Connection state of the Bluetooth printer, straight from the printer manager.
     */
    val printerState: StateFlow<PrinterState> = printer.state

    /* ════════════════ AUTH ════════════════ */

    fun login(username: String, password: String) {
        // Checks run in order: blank fields, then offline. Both return before loginBusy is set, so
        // no spinner appears for them.
        if (username.isBlank() || password.isBlank()) {
            _ui.update { it.copy(loginError = "Username dan password wajib diisi.") }; return
        }
        if (!online.value) {
            _ui.update { it.copy(loginError = "Login butuh internet. Nyalakan internet lalu coba lagi.") }; return
        }
        _ui.update { it.copy(loginBusy = true, loginError = null) }
        viewModelScope.launch {
            // The username is trimmed and the password is sent as typed. The device label joins
            // manufacturer and model and is cut to 100 characters.
            val r = api.login(username.trim(), password, session.deviceId(),
                (Build.MANUFACTURER + " " + Build.MODEL).take(100), "1.0.0")
            when (r) {
                is ApiResult.Ok -> {
                    // When saveLogin reports true, the local catalog is cleared first, so the
                    // forced pull in downloadCatalog fills an empty catalog.
                    if (session.saveLogin(r.data)) repo.clearCatalog()
                    // Phase switches to DOWNLOAD at step 1 before the pull starts, so the progress
                    // screen shows while the catalog is fetched.
                    _ui.update { it.copy(loginBusy = false, phase = Phase.DOWNLOAD, dlStep = 1, dlError = null) }
                    downloadCatalog()
                }
                is ApiResult.Fail -> _ui.update { it.copy(loginBusy = false, loginError = loginMessage(r)) }
                is ApiResult.Network ->
                    _ui.update { it.copy(loginBusy = false, loginError = "Tidak dapat terhubung ke server. Periksa internet Anda.") }
            }
        }
    }

    /**
     * Known codes get fixed messages. Any other failure uses the server message, or the HTTP
     * status when that is blank; for example, code "x" with a blank message and http 500 gives
     * "Login gagal (HTTP 500).".
     */
    private fun loginMessage(f: ApiResult.Fail) = when (f.code) {
        "invalid_credentials" -> "Username atau password salah."
        "rate_limited" -> "Terlalu banyak percobaan. Coba lagi 15 menit lagi."
        "bad_response" -> "Server mengirim jawaban yang tidak dikenali. Hubungi admin."
        else -> f.message.ifBlank { "Login gagal (HTTP ${f.http})." }
    }

    /**
     * On failure, the phase stays DOWNLOAD with dlError set, and retryDownload calls this again.
     * On success, steps 2 to 4 appear 250 ms apart, followed by a 300 ms pause: about 1.05 s in
     * all before KASIR.
     */
    private suspend fun downloadCatalog() {
        _ui.update { it.copy(phase = Phase.DOWNLOAD, dlStep = 1, dlError = null) }
        val r = sync.pullCatalog(force = true)
        when (r) {
            is ApiResult.Ok -> {}
            is ApiResult.Fail -> { _ui.update { it.copy(dlError = r.message) }; return }
            is ApiResult.Network -> { _ui.update { it.copy(dlError = "Koneksi terputus saat mengunduh data toko.") }; return }
        }
        // Tampilkan tahap unduhan berikutnya secara bertahap
        for (s in 2..4) { delay(250); _ui.update { it.copy(dlStep = s) } }
        delay(300)
        // The cashier screen is shown only after a successful pull. Sync is then kicked so any
        // queued work goes out with the new session.
        _ui.update { it.copy(phase = Phase.KASIR) }
        sync.kick()
    }

    /**
     * Same download path as after login, started from the error screen.
     */
    fun retryDownload() { viewModelScope.launch { downloadCatalog() } }

    /**
     * Shows the login screen without clearing the session, so cancelLogin can return to KASIR.
     */
    fun reLogin() { _ui.update { it.copy(phase = Phase.LOGIN, loginError = null, sheet = Sheet.None) } }

    /**
     * Kembali dari layar login tanpa benar-benar login — hanya mungkin kalau
     * memang ada sesi aktif.
     * Kalau tidak ada sesi sama sekali, user tidak boleh berhenti di login screen.
     */
    fun cancelLogin() {
        // Only a logged-in session may return to the cashier. Otherwise the call does nothing and
        // the user stays on the login screen.
        if (session.state.value.loggedIn) {
            _ui.update { it.copy(phase = Phase.KASIR) }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // The sheet is closed first so no open form writes into state while logout runs.
            _ui.update { it.copy(sheet = Sheet.None) }
            // Buang file bukti yang masih tertunda
            discardProofFile(_ui.value.proofPath)
            // Pending queues and the server logout together get at most 5 seconds. On timeout, the
            // remaining work is cancelled and the local logout continues regardless.
            withTimeoutOrNull(5_000) { sync.syncAll(); LogoutRequest(this@MainViewModel)() }
            session.clearSession()
            // Replaces the whole UiState and keeps only grid mode. Cart, receipts, sheets and
            // errors are all dropped.
            _ui.value = UiState(phase = Phase.LOGIN, gridMode = _ui.value.gridMode)
        }
    }

    /**
     * Mengambil alih kas yang masih terbuka di server ke perangkat ini.
     * true bila kas berhasil diadopsi ke DB lokal.
     */
    private suspend fun adoptOpenKas(): Boolean {
        // Returns false without any network call unless there is a store id, a token and
        // connectivity.
        val st = session.state.value
        if (st.storeId == 0L || session.token() == null || !online.value) return false
        // A timeout (null) and any non-Ok result both fail the cast and return false. A response
        // without an open session returns false on the next line.
        val res = withTimeoutOrNull(8000) { api.kasCurrent(null) } as? ApiResult.Ok ?: return false
        val d = res.data
        val open = d.session ?: return false
        // Checked after the network call, so a kas opened locally while the request was in flight
        // is never replaced by the server's.
        val holder = activeKas.value.session
        if (holder != null) return false           // sudah ada kas terbuka
        // The repository may still decline to adopt, and that also counts as not adopted.
        val local = repo.adoptKas(st.storeId, d) ?: return false
        val who = open.openedByName.ifBlank { "perangkat lain" }
        // Adds a note about extra open server sessions. For example, othersOpen 2 appends the
        // count 2, and othersOpen 0 adds nothing.
        val sisa = if (d.othersOpen > 0)
            ". Ada ${d.othersOpen} sesi kas terbuka lain di server (sisa data lama/web)."
        else ""
        toast("Kas sudah dibuka oleh $who — dilanjutkan (${Fmt.rp(local.openingBalance)})$sisa")
        return true
    }

    /**
     * Auto-adopsi: coba ambil kas terbuka di server; kalau tak ada, baru
     * refresh laporan kas terakhir dari server. kasChecking di-set di sini dan
     * di-reset lewat try/finally (juga saat coroutine dibatalkan).
     */
    fun tryAdoptKas() {
        // kasChecking also acts as a re-entry guard. A second call while a check runs, or while a
        // kas is active, does nothing.
        if (_ui.value.kasChecking || activeKas.value.session != null) return
        _ui.update { it.copy(kasChecking = true) }
        viewModelScope.launch {
            try {
                // The server report is refreshed only when no open kas was adopted, so a device
                // without a kas still shows the latest closed report.
                if (!adoptOpenKas()) refreshServerReport()
            } finally {
                _ui.update { it.copy(kasChecking = false) }
            }
        }
    }

    /** Refresh laporan kas terakhir dari server: best-effort, dibatasi
     *  6 dtk; gagal/timeout = diam. */
    private suspend fun refreshServerReport() {
        val st = session.state.value
        if (st.storeId == 0L || session.token() == null || !online.value) return
        // A 6 s timeout, a non-Ok result or a missing report all return without changing local
        // data.
        val res = withTimeoutOrNull(6000) { api.kasLastReport() } as? ApiResult.Ok ?: return
        val r = res.data?.report ?: return
        repo.applyServerReport(st.storeId, r)
    }

    /**
     * Needs a logged-in user. The store and user are read before the coroutine, so the kas opens
     * for the session current at the tap.
     */
    fun openKas(amount: Double, notes: String) {
        val st = session.state.value
        val u = st.user ?: return
        viewModelScope.launch {
            // Perangkat lain mungkin baru saja membuka kas → adopsi, jangan dobel
            if (adoptOpenKas()) return@launch
            // Notes are trimmed and the open time is the device clock.
            repo.openKas(st.storeId, u.id, u.name, amount, notes.trim(), System.currentTimeMillis())
            toast(if (online.value) "Kas dibuka · Saldo: ${Fmt.rp(amount)}"
                  else "Kas dibuka · Saldo: ${Fmt.rp(amount)} (offline — bila kas toko sudah dibuka di perangkat lain, digabung saat online)")
            sync.kick()
        }
    }

    /** Mengembalikan pesan kesalahan, atau null bila entri kas berhasil diproses. */
    fun addKasEntry(type: String, amount: Double, category: String, notes: String): String? {
        // Validation is synchronous so the form can show the message. The write itself happens
        // later and reports only through toasts.
        val kas = activeKas.value.session
            ?: return "Tidak ada sesi kas aktif. Buka kas terlebih dahulu."
        if (amount <= 0.0) {
            return "Nominal harus lebih dari 0"
        }
        // Expected cash comes from the live summary, or from the opening balance when no summary
        // exists yet. Only "out" entries are checked against it with KasMath.canCashOut. "in"
        // entries, and any other type string, skip this check.
        val expected = kasSummary.value?.expected ?: kas.openingBalance
        if (type == "out" && !KasMath.canCashOut(expected, amount)) {
            return "Kas keluar (" + Fmt.rp(amount) + ") melebihi saldo saat ini (" + Fmt.rp(expected) +
                "). Tidak bisa negatif."
        }
        viewModelScope.launch {
            // The entry is attached to the kas captured above, even if that kas is closed before
            // the coroutine runs.
            repo.addKasEntry(kas.uuid, type, amount, category, notes.trim(), System.currentTimeMillis())
            toast("Kas " + (if (type == "in") "masuk" else "keluar") + " berhasil dicatat.")
            sync.kick()
        }
        return null
    }

    /**
     * Results come in three kinds. Ready holds fresh server totals, which are also stored as the
     * snapshot. Cached holds the stored snapshot of this same kas plus the reason. Unavailable
     * holds only the reason. Checks run in order: token, connectivity, an 8 s timeout, then the
     * API result.
     */
    private suspend fun fetchKasExternal(kas: KasSessionEntity): KasExt {
        // Snapshot tersimpan hanya dipakai bila milik sesi kas yang sama.
        var snapshot: KasExtSnapshot? = session.kasExt.value
        // A snapshot from another kas session is dropped, so totals from an earlier shift never
        // show for this one.
        if (snapshot == null || snapshot.sessionUuid != kas.uuid) {
            snapshot = null
        }
        if (session.token() == null) {
            return fallback(snapshot, "Belum login")
        }
        if (!online.value) {
            return fallback(snapshot, "Sedang offline")
        }
        val result = withTimeoutOrNull(8000L) {
            // Totals are requested from the kas opening time, formatted as server time.
            api.kasExternal(Fmt.serverTime(kas.openedAtMs))
        } ?: return fallback(snapshot, "Server tidak menjawab")

        return when (result) {
            is ApiResult.Ok -> {
                session.setKasExt(
                    KasExtSnapshot(kas.uuid, System.currentTimeMillis(), result.data.sales, result.data.returs)
                )
                // Sales and returns are mapped the same way, into per-method count and total
                // pairs.
                val sales = result.data.sales.map { MethodTotal(it.method, it.cnt, it.total) }
                val returs = result.data.returs.map { MethodTotal(it.method, it.cnt, it.total) }
                KasExt.Ready(ExternalTotals(sales, returs))
            }
            is ApiResult.Fail -> {
                // A 401 marks the session's auth as expired. The cached snapshot, if any, still
                // backs the screen.
                if (result.http == 401) {
                    session.setAuthExpired(true)
                }
                fallback(snapshot, result.message)
            }
            is ApiResult.Network -> fallback(snapshot, "Tidak terhubung ke server")
        }
    }

    fun loadKasExternal() {
        val kas = activeKas.value.session ?: return
        // Loading is set before the coroutine starts, so the UI shows progress at once. The kas
        // captured here is used even if it closes meanwhile.
        _ui.update { it.copy(kasExt = KasExt.Loading) }
        viewModelScope.launch {
            _ui.update { it.copy(kasExt = fetchKasExternal(kas)) }
        }
    }

    /** Tampilkan/sembunyikan isian buka kas; saat ditampilkan, kas yang terbuka di server dicek dulu. */
    fun setOpenKasPrompt(show: Boolean) {
        _ui.update { it.copy(showOpenKas = show) }
        // Showing the prompt first checks the server for an open kas to adopt. Hiding the prompt
        // makes no check.
        if (show) tryAdoptKas()
    }

    /** Buka laporan kas terakhir yang sudah ditutup (ringkasannya beku di summaryJson). */
    fun showLastKasReport() {
        // Only a closed kas with a frozen summary can be reviewed. When summaryJson is null,
        // kasReview is left unchanged.
        val last = lastClosedKas.value?.takeIf { it.summaryJson != null } ?: return
        _ui.update { it.copy(kasReview = last) }
    }

    fun dismissKasReview() { _ui.update { it.copy(kasReview = null) } }

    private companion object {
        /** Pakai data tersimpan (basi) bila ada, selain itu tandai tidak tersedia beserta alasannya. */
        fun fallback(snapshot: KasExtSnapshot?, reason: String): KasExt =
            if (snapshot != null) {
                // Cached carries the snapshot's totals, its fetch time and why fresh data wasn't
                // used.
                KasExt.Cached(snapshot.toTotals(), snapshot.fetchedAtMs, reason)
            } else {
                KasExt.Unavailable(reason)
            }
    }

    // ── Kas ──

    fun closeKas(closingBalance: Double, notes: String) {
        // closeBusy is the re-entry guard. Each of the three endings below (closed elsewhere,
        // failed save, success) sets it back to false.
        val s = activeKas.value.session ?: return
        if (_ui.value.closeBusy) return
        _ui.update { it.copy(closeBusy = true) }
        viewModelScope.launch {
            val name = session.state.value.user?.name
            // Saat online, tanya server (maks. 6 detik) apakah kas ini sudah ditutup di perangkat lain.
            val requested = if (online.value) {
                (withTimeoutOrNull(6_000) { CloseKasRequest(this@MainViewModel, s)() } as? ApiResult.Ok<KasCurrentData>)?.data?.requested
            } else null
            // Another device already closed this kas. The local record follows the server's values
            // and is not marked dirty for upload. No local summary is frozen; a frozen summary, if
            // any, arrives with refreshServerReport.
            if (requested?.status == "closed") {
                // Uses the current time when the server sends no closedAt, or when parsing it
                // yields null.
                val closedAt = requested.closedAt?.let { Fmt.parseServerTime(it) } ?: System.currentTimeMillis()
                // The server's balance wins over the one the cashier typed. The typed value is
                // used only when the server sent none.
                val closing = requested.closingBalance ?: closingBalance
                try {
                    // Ikuti penutupan dari server: saldo, catatan dan waktu tutup diambil dari server.
                    repo.closeKas(s.uuid, closing, requested.closingNotes ?: "", closedAt,
                        markDirty = false, closedBy = KasDuplicates.followerLabel(requested.closingNotes), freezeSummary = false)
                } catch (_: Exception) {
                    // Gagal simpan lokal diabaikan; laporan server tetap disegarkan di bawah.
                }
                // Refreshing the server report is what can give the locally closed kas its frozen
                // summary.
                refreshServerReport()
                // kasReview is set only when a summary exists, so the review may not open after a
                // close done elsewhere.
                val ensured = repo.kasByUuid(s.uuid)?.takeIf { it.summaryJson != null }
                session.setKasExt(null)
                _ui.update { it.copy(closeBusy = false, sheet = Sheet.None, kasReview = ensured, kasExt = KasExt.Idle) }
                // Shown as an error toast so the cashier notices that the typed closing balance
                // was not used.
                toast("Kas sudah ditutup lebih dulu di perangkat lain · saldo akhir ${Fmt.rp(closing)}", true)
                return@launch
            }

            // Tutup secara lokal, dengan ikhtisar eksternal (bila ada) ikut disimpan.
            val ext = fetchKasExternal(s)
            val extVal = when (ext) { is KasExt.Ready -> ext.ext; is KasExt.Cached -> ext.ext; else -> null }
            val extAt = (ext as? KasExt.Cached)?.atMs ?: 0L
            // Any exception from the close becomes null, so the busy flag is released and the
            // cashier can try again.
            val closed = try {
                repo.closeKas(s.uuid, closingBalance, notes.trim(), System.currentTimeMillis(), extVal, extAt,
                    closedBy = name)
            } catch (_: Exception) { null }
            if (closed == null) {
                _ui.update { it.copy(closeBusy = false) }
                toast("Gagal menutup kas. Coba lagi.", true)
                return@launch
            }
            // The stored snapshot belonged to this kas and is cleared once it is closed.
            session.setKasExt(null)
            // The closed kas is shown for review at once, and the external totals view goes back
            // to Idle.
            _ui.update { it.copy(closeBusy = false, sheet = Sheet.None, kasReview = closed, kasExt = KasExt.Idle) }
            sync.kick()
        }
    }

    // ── Opname ──
    // Hanya item yang jumlahnya berubah yang disimpan; pengiriman ke server lewat sync.kick().
    fun submitOpname(notes: String, entries: List<OpnameEntry>): String? {
        // Checks login, then permission, then the entries, and returns the first problem before
        // anything is written.
        val cur = session.state.value
        val u = cur.user ?: return "Belum login"
        if (!cur.canOpname) return "Akun ini tidak punya izin Stock Opname."
        OpnameMath.validate(entries)?.let { return it }
        // Only entries that OpnameMath.changed keeps become items, and the toast reports that
        // count rather than the number counted.
        val changed = OpnameMath.changed(entries)
        val now = System.currentTimeMillis()
        val uuid = UUID.randomUUID().toString()
        // Notes are trimmed, replaced by OpnameMath.defaultNotes when empty, and capped at 200
        // characters. The header starts PENDING so sync picks it up.
        val head = OpnameEntity(
            uuid, cur.storeId, u.id, u.name,
            (notes.trim().ifEmpty { OpnameMath.defaultNotes(now) }).take(200),
            now, Fmt.serverTime(now), "PENDING", 0, null, 0, null, null,
        )
        val items = changed.map { OpnameItemEntity(opnameUuid = uuid, productId = it.productId, variantId = it.variantId, name = it.name, variantName = it.variantName, expected = it.expected, counted = it.counted, countedAtMs = it.countedAtMs, resultStatus = null, resultBefore = null, resultAfter = null, resultDiff = null) }
        viewModelScope.launch {
            // On a failed save the sheet stays open, so the counts are not lost.
            try { repo.saveOpname(head, items) } catch (e: Exception) { toast("Gagal menyimpan opname: ${e.message?.take(80)}", true); return@launch }
            _ui.update { it.copy(sheet = Sheet.None) }
            toast("Opname dicatat · ${items.size} produk berubah")
            sync.kick()
        }
        return null
    }

    /**
     * Flows and lookups passed straight through to the repository for PO screens. customers is
     * scoped to the current store.
     */
    fun po(uuid: String) = repo.po(uuid)
    fun customers(query: String) = repo.customers(session.state.value.storeId, query)
    fun poItems(uuid: String) = repo.poItems(uuid)
    fun poOps(uuid: String) = repo.poOps(uuid)

    /** Memproses foto bukti PO ke folder `proofs` di dispatcher IO, lalu membuang file mentahnya.
     *  [onDone] menerima path hasil, atau null bila gagal. */
    fun processPoProof(tmp: File, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            val dir = File(getApplication<Application>().filesDir, "proofs")
            val path = withContext(Dispatchers.IO) { PoProofProcessor.processTo(tmp, dir)?.absolutePath }
            withContext(Dispatchers.IO) { PoProofProcessor.discardRaw(tmp) }
            if (path == null) toast("Foto gagal diproses. Coba ambil ulang.", true)
            onDone(path)
        }
    }

    // ---------- PRE-ORDER ----------

    /** Hapus file bukti PO. */
    fun discardPoProof(path: String?) = discardProofFile(path)

    /**
     * Catat PO baru. Returns error string, atau null bila penyimpanan sudah dijalankan.
     */
    fun submitPoCreate(
        lines: List<PoLine>,
        customerName: String,
        customerPhone: String,
        pickupDate: String,
        notes: String,
        dpAmountReq: Double,
        method: String,
        paid: Double,
        uniqueCode: Int,
        proofPath: String?,
        couponId: Long?,
        onSaved: (poUuid: String) -> Unit,
    ): String? {
        // Every check returns before any write. Amounts are settled here, so the saved PO, its
        // items and the create op agree.
        val st = session.state.value
        val user = st.user ?: return "Belum login"
        if (!st.canPo) return "Akun ini tidak punya izin PO."
        // The subtotal is the sum of line subtotals before any coupon.
        val subtotal = lines.sumOf { it.subtotal }

        // Kupon diskon pada PO divalidasi terhadap katalog.
        var discount = 0.0
        var cpCode = ""
        var cpId = 0L
        // A coupon is checked against the PO lines converted to cart lines, using today's date and
        // catalog product labels for messages.
        if (couponId != null) {
            val c = catalog.value ?: return "Katalog belum siap"
            val coupon = c.coupons.find { it.id == couponId } ?: return "Kupon tidak ditemukan atau tidak aktif."
            val cart = lines.map { it.toCartLine() }
            val res = CouponEngine.validate(coupon, cart, subtotal, today()) { c.productLabel(it.productId, it.variantId) }
            if (!res.ok) return res.message
            discount = res.discount
            cpCode = coupon.code
            cpId = coupon.id
        }
        // The total after discount can be negative or zero here; the DP clamp below handles that.
        val total = subtotal - discount

        // DP is clamped to the range 0 to total. For example, total 150.000 with a request of
        // 200.000 gives dp 150.000, and a negative total makes the ceiling 0.
        val dp = dpAmountReq.coerceIn(0.0, max(0.0, total))
        // Whether the PO may be created at all, given lines, total, dp and paid, is decided by
        // PoMath.createError.
        PoMath.createError(lines.isNotEmpty(), total, dp, paid)?.let { return it }
        // Payment checks apply only with a DP. With dp 0, the PO is saved unpaid and its method is
        // forced to cash below.
        if (dp > 0) {
            val due = PoMath.dpDue(dp, method, uniqueCode)
            // The amount due comes from PoMath.dpDue with the method and unique code, so a
            // non-cash DP may need more than dp itself.
            if (paid < due) return "Pembayaran DP kurang (Rp ${Fmt.num(due)})"
            if (PoMath.proofRequired(method) && proofPath == null) return "Upload bukti pembayaran terlebih dahulu"
        }

        val now = System.currentTimeMillis()
        val uuid = UUID.randomUUID().toString()
        // Without a DP there is no payment, so the method is recorded as cash.
        val pMethod = if (dp > 0) method else "cash"
        // Stored amounts come from PoMath.create, not the raw inputs; paid counts only when there
        // is a DP.
        val v = PoMath.create(
            subtotal = subtotal,
            dpAmountRaw = dp,
            dpPaidRaw = if (dp > 0) paid else 0.0,
            method = pMethod,
            uniqueRaw = uniqueCode,
            discount = discount,
        )
        // Positional fields follow PoEntity's constructor order. poNo and invoiceNo are both
        // derived from the creation time and the PO uuid.
        val po = PoEntity(
            uuid,
            st.storeId,
            null,
            PoMath.newPoNo(now, uuid),
            user.id,
            user.name,
            v.status,
            customerName.trim().take(100),
            customerPhone.trim().take(30),
            PoMath.cleanPickup(pickupDate),
            notes.trim().take(500),
            v.subtotal,
            v.uniqueCode,
            v.total,
            v.dpAmount,
            v.dpPaid,
            v.remaining,
            v.dpPaid,
            pMethod,
            "",
            now,
            now,
            invoiceNo = PoMath.newPoInvoice(now, uuid),
            discount = v.discount,
            couponCode = cpCode,
            couponId = cpId,
        )
        val items = lines.map {
            PoItemEntity(
                poUuid = uuid,
                productId = it.productId,
                variantId = it.variantId,
                name = it.name,
                variantName = it.variantName,
                price = it.price,
                qty = it.qty,
            )
        }
        // Proof is kept only with a DP and a method that allows proof. Otherwise the file is
        // deleted right away so it doesn't linger in the proofs folder.
        val proof = if (dp > 0 && PoMath.proofAllowed(pMethod)) proofPath else null
        if (proof == null) discardProofFile(proofPath)
        // The create op records dp, the paid amount only with a DP, the unique code and the kept
        // proof. Its last value is the kas amount from PoMath.createKasAmount. PENDING status
        // queues it for sync.
        val op = PoOpEntity(
            uuid,
            st.storeId,
            user.id,
            uuid,
            null,
            "create",
            pMethod,
            dp,
            if (dp > 0) paid else 0.0,
            v.uniqueCode,
            proof,
            now,
            "PENDING",
            0,
            null,
            null,
            null,
            null,
            PoMath.createKasAmount(v),
        )
        viewModelScope.launch {
            try {
                // The PO, its items and the op are saved together by the repository.
                repo.savePoCreate(po, items, op)
            } catch (e: Exception) {
                toast("Gagal menyimpan PO: ${e.message?.take(80)}", error = true)
                return@launch
            }
            toast("PO ${po.poNo} dicatat")
            // onSaved runs only after a successful save, and receives the new PO's uuid.
            onSaved(uuid)
            sync.kick()
        }
        return null
    }

    /**
     * Pelunasan PO: bayar sisa tagihan, status jadi `completed`.
     * Returns error string, atau null bila penyimpanan sudah dijalankan.
     */
    fun submitPoPay(
        po: PoEntity,
        method: String,
        paid: Double,
        uniqueCode: Int,
        proofPath: String?,
        onSaved: (PoPayDone) -> Unit,
        couponId: Long? = null,
        couponItems: List<PoItemEntity> = emptyList(),
    ): String? {
        // Returns the first failed check before any write, including for a PO that is no longer
        // open.
        val st = session.state.value
        val user = st.user ?: return "Belum login"
        if (!st.canPo) return "Akun ini tidak punya izin PO."
        if (!PoStatus.isOpen(po.status)) return "PO ini sudah selesai atau dibatalkan."
        // Kupon pada pelunasan (opsional): potong sisa tagihan.
        var cpDisc = 0.0
        var cpCode = ""
        var cpId = 0L
        if (couponId != null) {
            // A PO can carry only one coupon: an earlier discount or coupon id refuses another.
            if (po.discount > 0 || po.couponId > 0) return "PO ini sudah memakai kupon."
            val c = catalog.value ?: return "Katalog belum siap, coba lagi."
            val coupon = c.coupons.find { it.id == couponId } ?: return "Kupon tidak ditemukan atau tidak aktif."
            // Hitung diskon dari item-item PO.
            val cart = couponItems.map {
                // PO items become cart lines keyed "po" plus the item id, with an empty emoji, so
                // CouponEngine can apply its product rules to them.
                CartLine("po${it.id}", it.productId, it.variantId, it.name, it.variantName, "", it.price, it.qty)
            }
            val subtotal = cart.sumOf { it.price * it.qty }
            val res = CouponEngine.validate(coupon, cart, subtotal, today()) { c.productLabel(it.productId, it.variantId) }
            if (!res.ok) return res.message
            // The discount is capped at what is still owed. For example, a 50.000 coupon on 30.000
            // remaining gives 30.000 and leaves effRemaining 0.
            cpDisc = min(res.discount, po.remaining)
            cpCode = coupon.code
            cpId = coupon.id
        }
        val effRemaining = po.remaining - cpDisc
        // The payment is checked against the remaining amount after the coupon, not the PO's
        // original remaining.
        PoMath.payError(effRemaining, method, uniqueCode, paid)?.let { return it }
        if (PoMath.proofRequired(method) && proofPath == null) return "Upload bukti pembayaran terlebih dahulu"

        val now = System.currentTimeMillis()
        // The unique code that applies to this method; it is added to the amount due and kept out
        // of paidTotal below.
        val paidUnique = PoMath.uniqueFor(method, uniqueCode)
        val cashDue = PoMath.payDue(effRemaining, method, paidUnique)

        // remaining goes to 0 and total drops by the coupon share. paidTotal grows by paid minus
        // the unique code, so the code is not counted as payment for the goods.
        val updated = po.copy(
            status = "completed",
            remaining = 0.0,
            total = po.total - cpDisc,
            finalMethod = method,
            updatedAtMs = now,
            paidTotal = po.paidTotal + (paid - paidUnique),
            discount = po.discount + cpDisc,
            couponCode = if (cpId > 0) cpCode else po.couponCode,
            couponId = if (cpId > 0) cpId else po.couponId,
        )
        // Proof is kept only for methods that allow it; otherwise the photo is deleted now.
        val proof = if (PoMath.proofAllowed(method)) proofPath else null
        if (proof == null) discardProofFile(proofPath)
        // The pay op gets its own uuid and links to the PO by uuid and server id. cashDue and the
        // coupon fields go with it.
        val op = PoOpEntity(
            UUID.randomUUID().toString(),
            st.storeId,
            user.id,
            po.uuid,
            po.serverId,
            "pay",
            method,
            0.0,
            paid,
            paidUnique,
            proof,
            now,
            "PENDING",
            0,
            null,
            null,
            null,
            null,
            cashDue,
            cpId,
            cpCode,
            cpDisc,
        )
        viewModelScope.launch {
            try {
                repo.savePoChange(updated, op)
            } catch (e: Exception) {
                toast("Gagal menyimpan pelunasan: ${e.message?.take(80)}", error = true)
                return@launch
            }
            toast("PO ${po.poNo} dilunasi")
            // The change is computed from the amount paid and the cash due. The done record also
            // carries the invoice and coupon for the payment receipt.
            onSaved(PoPayDone(po.poNo, cashDue, paid, PoMath.change(paid, cashDue), po.invoiceNo, cpDisc, cpCode))
            sync.kick()
        }
        return null
    }

    /**
     * Batalkan PO: status jadi "cancelled" + op "cancel" di outbox.
     * Hanya untuk PO yang masih terbuka (PoStatus.isOpen).
     * Mengembalikan pesan error bila ditolak, null bila berhasil dijadwalkan.
     */
    fun cancelPo(po: PoEntity): String? {
        val s = session.state.value
        val actor = s.user ?: return "Belum login"
        if (!s.canPo) return "Akun ini tidak punya izin PO."
        // A PO that is not open is reported as finished when completed or picked up. Any other
        // status is reported as already cancelled.
        if (!PoStatus.isOpen(po.status)) {
            return if (po.status == "completed" || po.status == "picked_up") "PO sudah selesai, tidak bisa dibatalkan" else "PO sudah dibatalkan"
        }
        val now = System.currentTimeMillis()
        // A cancel op carries no payment: cash method, zero amounts and no proof.
        val op = PoOpEntity(
            UUID.randomUUID().toString(), s.storeId, actor.id,
            po.uuid, po.serverId, "cancel",
            "cash", 0.0, 0.0, 0, null, now,
            "PENDING", 0, null, null, null, null,
        )
        viewModelScope.launch {
            try {
                repo.savePoChange(po.copy(status = "cancelled", updatedAtMs = now), op)
            } catch (e: Exception) {
                toast("Gagal membatalkan PO: ${e.message?.take(80)}", true)
                return@launch
            }
            toast("PO ${po.poNo} dibatalkan")
            sync.kick()
        }
        return null
    }

    /**
     * Catat pengambilan produk: butuh login, izin PO, PO sudah completed (lunas) dan foto bukti
     * (proofPath). Enqueue op "pickup" di outbox; PO jadi picked_up. onError/onDone memberi tahu UI hasilnya.
     */
    fun submitPoPickup(po: PoEntity, proofPath: String?, onDone: (Boolean) -> Unit = {}, onError: (String) -> Unit = {}) {
        // Every failure reaches the caller three ways: a toast, onError with the message, and
        // onDone(false). The checks before the launch call them synchronously, which pickupPo
        // relies on.
        fun fail(msg: String) { toast(msg, true); onError(msg); onDone(false) }

        val s = session.state.value
        val actor = s.user
        if (actor == null) { toast("Belum login", true); onError("Belum login"); onDone(false); return }
        if (!s.canPo) { toast("Akun ini tidak punya izin PO.", true); onError("Akun ini tidak punya izin PO."); onDone(false); return }
        // A set pickup time counts as picked up even if the status says otherwise.
        if (po.status == "picked_up" || po.pickedUpAtMs != null) { toast("PO ini sudah diambil", true); onError("PO ini sudah diambil"); onDone(false); return }
        if (po.status != "completed") { toast("PO belum lunas, belum bisa diambil", true); onError("PO belum lunas, belum bisa diambil"); onDone(false); return }
        if (proofPath == null) { toast("Foto bukti pengambilan wajib", true); onError("Foto bukti pengambilan wajib"); onDone(false); return }
        viewModelScope.launch {
            // Cek stok segar: kalau PO sudah memotong stok (po.stockDeducted), stok tidak boleh minus;
            // kalau belum, stok wajib cukup untuk jumlah yang diambil.
            val stock = systemStock.value
            // Quantities are summed per product and variant pair in item order, so a product
            // listed on two lines is checked against its total.
            val needed = LinkedHashMap<Pair<Long, Long?>, Int>()
            val names = HashMap<Pair<Long, Long?>, String>()
            for (pi in repo.poItemsOnce(po.uuid)) {
                val key = pi.productId to pi.variantId
                needed[key] = (needed[key] ?: 0) + pi.qty
                names[key] = pi.name + if (pi.variantName.isBlank()) "" else " — ${pi.variantName}"
            }
            val sudahDipotong = po.stockDeducted
            for ((key, qty) in needed) {
                val left = stock.systemLeft(key.first, key.second)
                // If the PO already took its stock, the only requirement is that stock isn't
                // negative; for example, left -2 blocks. If not, left must cover the full
                // quantity; for example, left 3 with 5 needed blocks.
                if (sudahDipotong) {
                    if (left < 0) {
                        val msg = "Stok ${names[key]} masih minus ($left). Tambah stok dulu (Gudang → Opname), lalu coba lagi."
                        toast(msg, true); onError(msg); onDone(false); return@launch
                    }
                } else if (left < qty) {
                    val msg = "Stok ${names[key]} tidak cukup (tersedia $left, perlu $qty). Tambah stok dulu (Gudang → Opname), lalu coba lagi."
                    toast(msg, true); onError(msg); onDone(false); return@launch
                }
            }
            val now = System.currentTimeMillis()
            val op = PoOpEntity(
                UUID.randomUUID().toString(), s.storeId, actor.id,
                po.uuid, po.serverId, "pickup",
                "cash", 0.0, 0.0, 0, proofPath, now,
                "PENDING", 0, null, null, null, null,
            )
            try {
                // Status, pickup time and update time are set together with the queued pickup op.
                repo.savePoChange(po.copy(status = "picked_up", pickedUpAtMs = now, updatedAtMs = now), op)
            } catch (e: Exception) {
                fail("Gagal mencatat pengambilan: ${e.message?.take(80)}")
                return@launch
            }
            toast("PO ${po.poNo} diambil"); onDone(true); sync.kick()
        }
    }

    /** Hapus PO dari perangkat lalu buang file bukti yang dikembalikan repo. */
    fun discardPo(uuid: String) {
        // The repository removes the PO and returns the proof paths it held. The files are deleted
        // only after that succeeds.
        viewModelScope.launch {
            val paths = try {
                repo.discardPo(uuid)
            } catch (e: Exception) {
                toast("Gagal menghapus PO: ${e.message?.take(80)}", true)
                return@launch
            }
            paths.forEach { discardProofFile(it) }
            toast("PO dihapus dari perangkat")
        }
    }

    /** PO yang ditolak server hanya ada di perangkat: hapus beserta file buktinya. */
    fun deleteRejectedPo(po: PoEntity) = discardPo(po.uuid)

    /** Buang foto bukti pengambilan yang tidak jadi diserahkan. */
    fun discardPickupPhoto(path: String) = discardProofFile(path)

    /**
     * Serahkan PO lewat [submitPoPickup]. Mengembalikan pesan penolakan pemeriksaan awal, atau null
     * bila penyimpanan sudah dijalankan (kegagalan berikutnya dilaporkan lewat toast).
     */
    fun pickupPo(po: PoEntity, proofPath: String): String? {
        // Works because submitPoPickup calls onError synchronously for its early checks. Failures
        // inside its coroutine, such as stock, arrive later and leave error null here.
        var error: String? = null
        submitPoPickup(po, proofPath, onError = { error = it })
        return error
    }

    private fun poStoreInfo(): PoStoreInfo {
        val st = session.state.value.store
        // Missing store fields become empty strings on the receipt.
        return PoStoreInfo(st?.name ?: "", st?.address ?: "", st?.phone ?: "", st?.receiptFooter ?: "")
    }

    /**
     * Copies the stored PO figures as they stand; nothing is recalculated for the receipt.
     */
    private fun poReceiptData(po: PoEntity, items: List<PoItemEntity>): PoReceiptData = PoReceiptData(
        poNo = po.poNo, status = po.status, cashier = po.cashier, customerName = po.customerName,
        pickupDate = po.pickupDate, createdAtMs = po.createdAtMs, subtotal = po.subtotal,
        dpAmount = po.dpAmount, dpPaid = po.dpPaid, total = po.total, remaining = po.remaining,
        notes = po.notes, invoiceNo = po.invoiceNo, discount = po.discount, couponCode = po.couponCode,
        items = items.map { i -> PoReceiptItem(i.name, i.variantName, i.qty, i.price) },
    )

    /** Struk PO (ringkasan pesanan). */
    fun poReceiptLines(po: PoEntity, items: List<PoItemEntity>): List<RLine> =
        PoReceiptBuilder.lines(poStoreInfo(), poReceiptData(po, items))

    /** Struk transaksi pembayaran PO. */
    fun poPayLines(done: PoPayDone): List<RLine> =
        PoReceiptBuilder.payLines(poStoreInfo(), done.poNo, done.due, done.paid, done.change,
            done.invoiceNo, done.discount, done.couponCode)

    /** Teks polos dari baris struk PO. */
    fun poText(lines: List<RLine>): String = PoReceiptBuilder.plainText(lines)

    // ── printer ───────────────────────────────────────────────────────────
    fun printPoLines(lines: List<RLine>, qrCode: String) {
        val s = session.state.value
        // Without a saved printer, the printer sheet opens instead of printing.
        if (s.printerAddress.isEmpty()) { toast("Pilih printer dulu"); openSheet(Sheet.Printer); return }
        viewModelScope.launch {
            toast("Mencetak…")
            // QR rasterising runs on the Default dispatcher. A blank code prints without a QR, and
            // an encoding failure yields null from printPoQr.
            val qr = if (qrCode.isBlank()) null else withContext(Dispatchers.Default) { printPoQr(qrCode) }
            val data = PoReceiptBuilder.escPos(lines, qr, qrCode)
            // The keep-connected preference decides whether the printer stays connected after this
            // job.
            val r = printer.print(s.printerAddress, data, s.printerKeep)
            r.onSuccess { toast("Struk dicetak") }.onFailure { toast(it.message ?: "Gagal mencetak", true) }
        }
    }

    // ── order online ───────────────────────────────────────────────────────
    fun oo(id: Long): Flow<OoEntity?> = repo.oo(id)
    fun ooItems(id: Long): Flow<List<OoItemEntity>> = repo.ooItems(id)
    fun ooOps(id: Long): Flow<List<OoOpEntity>> = repo.ooOps(id)

    /**
     * Failures reach the caller as a toast plus onError and onDone(false). Checks run in order:
     * login, permission, final status, valid target, and no change.
     */
    fun changeOoStatus(o: OoEntity, target: String, onDone: (Boolean) -> Unit = {}, onError: (String) -> Unit = {}) {
        val s = session.state.value
        val user = s.user
        fun fail(msg: String) { toast(msg, true); onError(msg); onDone(false) }
        when {
            user == null -> return fail("Belum login")
            !s.canOo -> return fail("Akun ini tidak punya izin Order Online.")
            OoStatus.isFinal(o.status) -> return fail(if (o.status == "completed") "Order sudah selesai." else "Order sudah dibatalkan.")
            !OoStatus.isStatusTarget(target) -> return fail("Status tidak valid.")
            o.status == target -> return fail("Order sudah berstatus ${OoStatus.label(target)}.")
        }
        val now = System.currentTimeMillis()
        // A "status" op carries only the target. The order is updated locally with the same
        // timestamp, so lists show the new status before sync.
        val op = OoOpEntity(UUID.randomUUID().toString(), s.storeId, user.id, o.id, "status", target, "", 0.0, 0, null, 0.0,
            now, "PENDING", 0, null, null, null)
        viewModelScope.launch {
            try { repo.saveOoChange(o.copy(status = target, updatedAtMs = now), op) }
            catch (e: Exception) { return@launch fail("Gagal menyimpan: ${e.message?.take(80)}") }
            toast("${o.orderNo}: ${OoStatus.label(target)}")
            onDone(true)
            sync.kick()
        }
    }

    /** Returns an error message, or null once the payment is being saved. */
    fun completeOo(
        o: OoEntity, method: String?, paid: Double, uniqueCode: Int, proofPath: String?,
        onDone: (OoPayDone) -> Unit, couponId: Long? = null, couponItems: List<OoItemEntity> = emptyList(),
    ): String? {
        val s = session.state.value
        val user = s.user ?: return "Belum login"
        if (!s.canOo) return "Akun ini tidak punya izin Order Online."
        if (OoStatus.isFinal(o.status)) return if (o.status == "completed") "Order sudah selesai." else "Order sudah dibatalkan."

        // A null method means the order's own payment method, mapped from the server form. In that
        // case, proof is neither required nor kept.
        val m = method ?: OoMath.methodToApp(o.paymentMethod)
        // The unique code for the chosen method as PoMath gives it. The same value feeds payTotal,
        // the op and the receipt.
        val uc = PoMath.uniqueFor(m, uniqueCode)
        var couponDisc = 0.0; var couponCode = ""; var couponIdRes = 0L
        if (couponId != null) {
            // An order already discounted by the online shop can't take a store coupon as well.
            if (o.discount > 0) return "Order ini sudah memakai kupon dari toko online."
            val cat = catalog.value ?: return "Katalog belum siap, coba lagi."
            val coupon = cat.coupons.firstOrNull { it.id == couponId } ?: return "Kupon tidak ditemukan atau tidak aktif."
            val cartItems = couponItems.map { OoMath.itemToCartLine(it) }
            val res = CouponEngine.validate(coupon, cartItems, o.subtotal, today()) { cat.productLabel(it.productId, it.variantId) }
            if (!res.ok) return res.message
            // The coupon is capped at the order total, so totalAfter never drops below zero from
            // the coupon.
            couponDisc = minOf(res.discount, o.total)
            couponIdRes = coupon.id; couponCode = coupon.code
        }
        val totalBefore = o.total
        val totalAfter = totalBefore - couponDisc
        val payTotal = OoMath.payTotal(totalAfter, m, uc)
        // Only cash has an amount check. For example, payTotal 75.000 with paid 70.000 is refused,
        // while non-cash methods accept any typed amount.
        if (m == "cash" && paid < payTotal) return "Uang diterima kurang (butuh Rp ${Fmt.num(payTotal)})"
        if (method != null && PoMath.proofRequired(m) && proofPath == null) return "Upload bukti pembayaran terlebih dahulu"
        val proof = if (method != null && PoMath.proofAllowed(m)) proofPath else null
        // Any proof not kept is deleted now, so it doesn't stay in the proofs folder.
        if (proof == null) discardProofFile(proofPath)
        val now = System.currentTimeMillis()
        // The amount typed in counts only for cash chosen here; otherwise the full pay total is taken as paid.
        val op = OoOpEntity(
            UUID.randomUUID().toString(), s.storeId, user.id, o.id, "complete", "", m,
            if (m == "cash" && method != null) paid else payTotal, uc, proof, payTotal, now, "PENDING", 0, null, null, null,
            couponIdRes, couponCode, couponDisc,
        )
        viewModelScope.launch {
            // Items are read before the save so the receipt lists what the order held.
            val items = repo.ooItemsOnce(o.id)
            try {
                // The order is stored completed, with its method in server form and the coupon
                // added to any earlier discount.
                repo.saveOoChange(o.copy(paymentMethod = OoMath.methodToServer(m), discount = o.discount + couponDisc,
                    total = totalAfter, status = "completed", updatedAtMs = now), op)
            } catch (e: Exception) {
                toast("Gagal menyimpan pembayaran: ${e.message?.take(80)}", true)
                return@launch
            }
            toast("Order ${o.orderNo} selesai")
            // Uses op.paid rather than paid, so the typed amount affects change only for
            // cash chosen here.
            val change = PoMath.change(op.paid, payTotal)
            onDone(
                OoPayDone(o.orderNo, o.customerName, m, o.subtotal, o.discount + couponDisc, uc,
                    payTotal, op.paid, change, now, items.map { PoReceiptItem(it.name, it.variantName, it.qty, it.price) }),
            )
            sync.kick()
        }
        return null
    }

    /** Baris struk untuk pembayaran [OoPayDone]. */
    fun ooReceiptLines(d: OoPayDone): List<RLine> {
        // The cashier on the receipt is the current user, not whoever took the order.
        val si = poStoreInfo()
        val data = OoReceiptData(
            orderNo = d.orderNo,
            cashier = (session.state.value).user?.name.orEmpty(),
            customerName = d.customerName,
            atMs = d.atMs,
            method = d.method,
            items = d.items,
            subtotal = d.subtotal,
            discount = d.discount,
            uniqueCode = d.uniqueCode,
            total = d.total,
            paid = d.paid,
            change = d.change,
        )
        return OoReceiptBuilder.lines(si, data)
    }

    /**
     * Candidate sales for a return, filtered by store, query and the current time.
     */
    fun salesForRetur(query: String): Flow<List<OutboxEntity>> =
        repo.salesForRetur(session.state.value.storeId, query, System.currentTimeMillis())

    /** Tanya status retur ke server untuk sale SYNCED (maks. 50 nota); null bila offline atau gagal. */
    suspend fun serverReturStatus(sales: List<OutboxEntity>): Map<String, ReturStatus>? {
        // Falls back to the local invoice when no server invoice is set, removes duplicates and
        // caps the list at 50. For example, 70 synced sales send only the first 50 distinct
        // invoices.
        val invoices = sales
            .filter { it.status == "SYNCED" }
            .map { it.serverInvoice ?: it.invoiceNo }
            .distinct()
            .take(50)
        if (invoices.isEmpty() || !online.value) return null
        // A timeout gives null, the same as a failed call. Callers then treat the status as
        // unknown.
        return when (val res = withTimeoutOrNull(6_000) { api.returStatus(invoices) }) {
            is ApiResult.Ok -> res.data?.statuses?.associateBy { it.invoiceNo }
            else -> null
        }
    }

    /**
     * Sisa qty yang bisa diretur untuk [sale]. Untuk sale SYNCED saat online, qty yang sudah
     * diretur dan riwayat retur diambil dari server (batas 6 detik).
     */
    suspend fun loadReturnable(sale: OutboxEntity): ReturnableResult {
        // serverReturned stays null when the server wasn't asked or couldn't be reached. That
        // separates it from an empty list, which means the server answered with nothing returned;
        // repo.returnable receives this difference.
        var serverReachable = false
        var serverReturned: List<ReturnedQty>? = null
        var historyFromServer: List<ReturBy> = emptyList()
        if (sale.status == "SYNCED" && online.value) {
            val invoiceNo = sale.serverInvoice ?: sale.invoiceNo
            // Only one invoice is asked, with the same 6 s bound as serverReturStatus.
            val res = withTimeoutOrNull(6_000) { api.returStatus(listOf(invoiceNo)) }
            if (res is ApiResult.Ok) {
                serverReachable = true
                val st = res.data.statuses.firstOrNull { it.invoiceNo == invoiceNo }
                serverReturned = st?.items?.map {
                    ReturnedQty(
                        productId = it.productId,
                        variantId = it.variantId,
                        qty = it.qty,
                    )
                } ?: emptyList()
                historyFromServer = st?.returs?.map {
                    ReturBy(
                        invoiceNo = it.invoiceNo,
                        total = it.total,
                        by = it.by,
                        at = it.at,
                    )
                } ?: emptyList()
            }
        }
        // The local computation of what is still returnable gets the server's returned quantities
        // when it has them.
        val local = repo.returnable(sale.uuid, server = serverReturned)
        return ReturnableResult(
            lines = local,
            serverChecked = serverReachable,
            returs = historyFromServer,
        )
    }

    /**
     * Validasi lalu simpan retur di latar belakang.
     * Mengembalikan pesan galat, atau null bila retur diproses.
     */
    fun submitRetur(sale: OutboxEntity, picks: List<ReturPick>, reason: String): String? {
        val s = session.state.value
        val user = s.user ?: return "Belum login"
        if (!s.canRetur) return "Akun ini tidak punya izin retur."

        // Validation runs on all picks, including zero quantities; those are dropped right after.
        ReturMath.validate(picks)?.let { return it }

        val retPicks = picks.filter { it.qty > 0 }
        // The refund is computed only from picks with a quantity above zero.
        val refundTotal = ReturMath.refund(retPicks)

        val now = System.currentTimeMillis()
        val returId = UUID.randomUUID().toString()
        // The return invoice is "RTR-" plus the first 8 uuid characters without dashes,
        // uppercased; for example, a uuid starting "ab12cd34" gives "RTR-AB12CD34". The refund
        // method copies the sale's method.
        val retur = ReturEntity(
            uuid = returId,
            storeId = s.storeId,
            userId = user.id,
            cashier = user.name,
            refUuid = sale.uuid,
            refInvoice = sale.serverInvoice ?: sale.invoiceNo,
            invoiceNo = "RTR-" + returId.replace("-", "").take(8).uppercase(),
            createdAtMs = now,
            createdAt = Fmt.serverTime(now),
            method = sale.method,
            total = refundTotal,
            reason = reason.trim().take(200),
            status = "PENDING",
            0,
            null,
            null,
            null,
            null,
            null,
        )
        val items = retPicks.map {
            ReturItemEntity(
                returUuid = returId,
                productId = it.line.productId,
                variantId = it.line.variantId,
                name = it.line.name,
                variantName = it.line.variantName,
                price = it.line.price,
                qty = it.qty,
                returnToStock = it.toStock && !it.line.isBundle,
            )
        }

        viewModelScope.launch {
            try {
                repo.saveRetur(retur, items)
            } catch (e: Exception) {
                toast("Gagal menyimpan retur: ${e.message?.take(80)}", error = true)
                return@launch
            }
            _ui.update { it.copy(sheet = Sheet.None) }
            // Cash refunds are described as coming from the drawer; other methods are named by
            // their label.
            val method = if (sale.method == "cash") "dari laci kas"
            else "via ${Fmt.methodLabel(sale.method)}"
            toast("Retur dicatat · ${Fmt.rp(refundTotal)} dikembalikan $method")
            sync.kick()
        }
        return null
    }

    fun bundleConfirm() {
        val cur = _ui.value
        // Does nothing unless the bundle sheet is open and the catalog knows the product.
        val modal = cur.sheet as? Sheet.Bundle ?: return
        val cat = catalog.value ?: return
        val bundle = cat.productById[modal.productId] ?: return
        val groups = cat.groupsFor(modal.productId, modal.variantId)
        // Validasi: tiap grup harus tepat terpilih sesuai jumlah totalnya.
        for (g in groups) {
            // Each group must hold exactly its total. For example, a group with total 3 and 2
            // chosen is refused with that group's name.
            val sum = selectedIn(cur.bundleSel, g)
            if (sum != g.group.totalQty) {
                toast("Lengkapi pilihan di \"${g.group.groupName}\"", true)
                return
            }
        }
        // Picks from all groups merge per product and variant, so a component chosen in two groups
        // counts once with the summed qty. linkedMapOf keeps first-seen order for the line.
        val parts = linkedMapOf<String, BundleSel>()
        for (g in groups) {
            for (c in g.pool) {
                val n = cur.bundleSel[selKey(g.group.id, c.productId, c.variantId)] ?: 0
                if (n <= 0) continue
                val k = stockKey(c.productId, c.variantId)
                val nm = c.productName + (if (c.variantName.isNotBlank()) " ${c.variantName}" else "")
                val prev = parts[k]
                parts[k] = if (prev == null) BundleSel(c.productId, c.variantId, n, nm)
                else prev.copy(qty = prev.qty + n)
            }
        }
        // Guard stok ulang sebelum masuk keranjang.
        val book = freshStock(cur.cart)
        parts.values.forEach { p ->
            if (book.left(p.pid, p.vid) < p.qty) {
                toast("Stok ${p.name} tidak cukup", true); return
            }
        }
        val variant = modal.variantId?.let { vid -> cat.variantsByProduct[modal.productId]?.find { it.id == vid } }
        // Bundle lines always start at qty 1 with a unique "b" plus nanoTime key, and addLine
        // never merges into them. The price is the variant's when one is chosen, otherwise the
        // bundle's.
        val line = CartLine(
            key = "b${System.nanoTime()}",
            productId = bundle.id, variantId = modal.variantId,
            name = bundle.name, variantName = variant?.name ?: "",
            emoji = bundle.emoji ?: "🎁", price = variant?.price ?: bundle.price,
            qty = 1, bundle = parts.values.toList(),
        )
        // The selection is cleared together with closing the sheet, so the next bundle starts
        // empty.
        _ui.update { it.copy(sheet = Sheet.None, cart = it.cart + line, bundleSel = emptyMap()) }
        // Subtotal berubah; kupon diproduk tertentu ikut dihitung ulang bila ada.
        revalidateCoupon()
        toast("${bundle.name} ditambahkan")
    }

    /** Scan barcode: cocokkan exact ke produk/variant, lalu fallback ke pencarian. */
    fun onBarcode(code: String) {
        // Matching runs in order: a plain product barcode, then a variant barcode, then a search.
        // Bundles and products with variants are skipped at the product step.
        val cat = catalog.value ?: return
        val b = code.trim()
        if (b.isEmpty()) return
        val book = freshStock(_ui.value.cart)
        // Produk single (tanpa varian): scan langsung masuk keranjang, qty 1.
        cat.products.firstOrNull { it.barcode == b && !it.hasVariants && !it.isBundle }?.let { p ->
            if (book.left(p.id, null) > 0) addLine(p.id, null, 1)
            else toast("Stok ${p.name} habis", true)
            return
        }
        // Barcode varian: langsung masuk keranjang, qty 1.
        for ((pid, vlist) in cat.variantsByProduct) {
            val v = vlist.firstOrNull { it.barcode == b } ?: continue
            // A variant barcode of a bundle product is skipped, and the scan falls through to the
            // search.
            val p = cat.productById[pid] ?: continue
            if (p.isBundle) continue
            if (book.left(pid, v.id) > 0) addLine(pid, v.id, 1)
            else toast("Stok ${p.name} - ${v.name} habis", true)
            return
        }
        // Tidak ada exact match → pakai sebagai query pencarian.
        _ui.update { it.copy(query = b) }
        toast("Barcode tidak cocok persis. Menampilkan hasil pencarian.")
    }

    // ── Navigasi & sheet ──
    fun openSheet(s: Sheet) {
        // Sheet bundle selalu mulai dari pilihan kosong.
        _ui.update { it.copy(sheet = s, bundleSel = if (s is Sheet.Bundle) emptyMap() else it.bundleSel) }
    }

    fun closeSheet() { _ui.update { it.copy(sheet = Sheet.None) } }

    /** Pilih isi paket: tambah (delta > 0) atau kurangi satu komponen di kelompok [g]. */
    fun changeBundleSel(g: GroupWithPool, pid: Long, vid: Long?, delta: Int) {
        val cur = _ui.value
        val left = freshStock(cur.cart).left(pid, vid)
        when (val r = BundleSelection.change(cur.bundleSel, g, pid, vid, delta, left)) {
            is BundleSelection.Result.Ok -> _ui.update { it.copy(bundleSel = r.sel) }
            is BundleSelection.Result.Rejected -> toast(r.message, true)
        }
    }

    // ── Daftar produk ──
    fun setQuery(q: String) { _ui.update { it.copy(query = q) } }

    /** 0 = semua kategori. */
    fun setCategory(id: Long) { _ui.update { it.copy(categoryId = id) } }

    /** Tampilan grid (true) atau daftar (false); disimpan untuk peluncuran berikutnya. */
    fun setGridMode(grid: Boolean) {
        session.setViewGrid(grid)
        // The preference is saved before the state changes, so the choice survives a restart.
        _ui.update { it.copy(gridMode = grid) }
    }

    /** Ketuk produk: varian/bundle membuka sheet pilihan, produk polos langsung masuk keranjang. */
    fun onProductTap(productId: Long) {
        val cat = catalog.value ?: return
        val p = cat.productById[productId] ?: return
        val vars = cat.variantsByProduct[productId].orEmpty()
        when {
            p.isBundle && p.hasVariants && vars.isNotEmpty() -> openSheet(Sheet.BundleVariant(productId))
            p.isBundle -> openSheet(Sheet.Bundle(productId, null))
            p.hasVariants -> openSheet(Sheet.Variant(productId))
            // Only plain products reach this stock check, and a single tap adds one unit.
            freshStock(_ui.value.cart).left(productId, null) > 0 -> addLine(productId, null, 1)
            else -> toast("Stok ${p.name} habis", true)
        }
    }

    /** Tambah [qty] produk/varian ke keranjang; baris yang sama (bukan bundle) digabung. */
    fun addLine(productId: Long, variantId: Long?, qty: Int) {
        // The full qty is checked against stock before merging. An existing non-bundle line for
        // the same product and variant gets qty added; otherwise a new line with a "p" plus
        // nanoTime key is appended.
        val cat = catalog.value ?: return
        val p = cat.productById[productId] ?: return
        val v = variantId?.let { vid -> cat.variantsByProduct[productId]?.find { it.id == vid } }
        if (freshStock(_ui.value.cart).left(productId, variantId) < qty) { toast("Stok tidak cukup", true); return }
        _ui.update { s ->
            val cart = s.cart.toMutableList()
            val i = cart.indexOfFirst { it.bundle == null && it.productId == productId && it.variantId == variantId }
            if (i >= 0) cart[i] = cart[i].copy(qty = cart[i].qty + qty)
            else cart += CartLine(
                key = "p${System.nanoTime()}",
                productId = productId, variantId = variantId,
                name = p.name, variantName = v?.name ?: "",
                emoji = p.emoji ?: "🛒", price = v?.price ?: p.price,
                qty = qty,
            )
            s.copy(cart = cart)
        }
        // Subtotal berubah; kupon dihitung ulang bila ada.
        revalidateCoupon()
    }

    // ── Navigasi langkah kasir ──
    fun goStep(n: Int) { val cur = _ui.value
        if (n > 1 && cur.cart.isEmpty()) return
        if (n == 3) {
            // Masuk ke pembayaran: reset metode (default cash), uang diterima, kode unik dan bukti bayar.
            discardProofFile(cur.proofPath)
            _ui.update { it.copy(step = n, method = "cash", paidText = "", uniqueOn = false, proofPath = null) }
        } else {
            _ui.update { it.copy(step = n) }
        }
    }

    // ── Keranjang ──
    /** Bisa tambah satu lagi tanpa melebihi stok (bundle: tiap komponen). */
    fun canMore(l: CartLine): Boolean { val book = freshStock(_ui.value.cart)
        val parts = l.bundle
        return if (parts != null) parts.all { book.left(it.pid, it.vid) >= it.qty }
        else book.left(l.productId, l.variantId) > 0
    }
    /**
     * Reaching 0 or less removes the line, and an empty cart sends the cashier back to step 1.
     */
    fun changeQty(index: Int, delta: Int) {
        val cur = _ui.value
        val line = cur.cart.getOrNull(index) ?: return
        if (delta > 0 && !canMore(line)) { toast("Stok tidak cukup", true); return }
        _ui.update { s ->
            val cart = s.cart.toMutableList()
            val q = line.qty + delta
            if (q <= 0) cart.removeAt(index) else cart[index] = line.copy(qty = q)
            s.copy(cart = cart, step = if (cart.isEmpty()) 1 else s.step)
        }
        revalidateCoupon()
    }

    fun applyCoupon(raw: String) {
        // The input is trimmed and uppercased, then compared as is with catalog codes.
        val code = raw.trim().uppercase()
        val cat = catalog.value ?: return
        if (code.isEmpty()) { _ui.update { it.copy(couponMsg = "Kode kupon tidak boleh kosong.") }; return }
        val cp = cat.coupons.firstOrNull { it.code == code }
        if (cp == null) { _ui.update { it.copy(couponMsg = "Kupon tidak ditemukan atau tidak aktif.") }; return }
        val cur = _ui.value
        // The discount is validated against the current cart subtotal, before any unique code.
        val subtotal = cur.totals().subtotal
        val r = CouponEngine.validate(
            cp,
            cur.cart,
            subtotal,
            today(),
            { cat.productLabel(it.productId, it.variantId) },
        )
        // On failure the message shows, but any previously applied coupon stays in place.
        _ui.update { if (r.ok) it.copy(coupon = AppliedCoupon(cp.id, cp.code, r.info, r.discount), couponMsg = null)
                     else it.copy(couponMsg = r.message) }
    }
    fun setCustomer(name: String, phone: String) {
        // The name is trimmed and capped at 100 characters, and the phone is normalised by
        // PoMath.normPhone.
        _ui.update { it.copy(custName = name.trim().take(100), custPhone = PoMath.normPhone(phone)) }
    }

    fun clearCustomer() {
        _ui.update { it.copy(custName = "", custPhone = "") }
    }

    fun removeCoupon() { _ui.update { it.copy(coupon = null, couponMsg = null) } }
    fun toggleCouponList() { _ui.update { it.copy(showCoupons = !it.showCoupons) } }

    /** Hitung ulang diskon kupon aktif terhadap keranjang baru (id dan kode kupon tetap). */
    private fun revalidateCoupon() {
        val cur = _ui.value
        val applied = cur.coupon ?: return
        val cat = catalog.value
        val cp = cat?.coupons?.firstOrNull { it.id == applied.id }
        if (cat == null || cp == null || cur.cart.isEmpty()) { _ui.update { it.copy(coupon = null) }; return }
        val subtotal = cur.totals().subtotal
        val r = CouponEngine.validate(
            cp,
            cur.cart,
            subtotal,
            today(),
            { cat.productLabel(it.productId, it.variantId) },
        )
        _ui.update { if (r.ok) it.copy(coupon = applied.copy(info = r.info, discount = r.discount), couponMsg = null)
                     else it.copy(coupon = null, couponMsg = r.message) }
    }

    // ── Pembayaran ──
    fun setMethod(m: String) {
        // Changing the method deletes the current proof and turns the unique code off.
        discardProofFile(_ui.value.proofPath)
        _ui.update { it.copy(method = m, uniqueOn = false, proofPath = null) }
    }
    fun setPaidText(v: String) {
        // Keeps digits only, at most 12; for example, "Rp 50.000" becomes "50000".
        val digits = v.filter { it.isDigit() }.take(12)
        _ui.update { it.copy(paidText = digits) }
    }
    fun quickPay(amount: Double) {
        // Decimals are cut off by toLong, so 50000.9 becomes "50000".
        _ui.update { it.copy(paidText = amount.toLong().toString()) }
    }
    fun toggleUnique() {
        // A random code from 10 to 99 is drawn only the first time the code is switched on; later
        // toggles reuse it.
        _ui.update { it.copy(uniqueOn = !it.uniqueOn, uniqueVal = if (!it.uniqueOn && it.uniqueVal == 0) (10..99).random() else it.uniqueVal) }
    }

    /** Foto bukti diterima dari kamera. Gambar diproses di background dan disimpan ke
     * penyimpanan internal (folder "proofs"). File sementara (tmp) dihapus setelahnya. */
    fun onProofTaken(tmp: File) {
        viewModelScope.launch {
            val outDir = File(getApplication<Application>().filesDir, "proofs")
            // Compression runs on IO, and the temporary file is deleted afterwards whatever the
            // result.
            val proof: File? = withContext(Dispatchers.IO) { processProof(tmp, outDir) }
            withContext(Dispatchers.IO) { DeleteTempFile(tmp)() }
            if (proof == null) {
                toast("Foto gagal diproses. Coba ambil ulang.", error = true)
                return@launch
            }
            // The old proof is discarded only after the new one succeeds, so a failed photo keeps
            // the previous proof.
            discardProofFile(_ui.value.proofPath)
            _ui.update { it.copy(proofPath = proof.absolutePath) }
        }
    }

    /** Kompres foto bukti ke [outDir]; null bila gagal diproses. */
    private fun processProof(tmp: File, outDir: File): File? = runCatching { CompressProof(tmp, outDir)() }.getOrNull()

    fun removeProof() {
        discardProofFile(_ui.value.proofPath)
        _ui.update { it.copy(proofPath = null) }
    }

    /** Hapus file bukti dari storage (off-main). Dipanggil saat foto diganti/dihapus
     * agar penyimpanan internal tidak bertumpuk. */
    private fun discardProofFile(path: String?) {
        // Null or empty paths are ignored. Deletion runs on IO and reports nothing back.
        if (path.isNullOrEmpty()) return
        viewModelScope.launch(Dispatchers.IO) { DiscardProofFile(path)() }
    }

    // ── Transaksi POS ─────────────────────────────────────────────────────

    fun pay() {
        val st = _ui.value
        // canPay uses the captured state, which is also handed to payBody, so the sale is built
        // from the state at the tap.
        if (!st.canPay()) return
        // KasGuard: penjualan hanya diterima jika ada sesi kas yang terbuka.
        val kas: KasSessionEntity? = activeKas.value.session
        // Only the NO_KAS verdict stops the sale here.
        if (KasGuard.canSell(kas != null, null) == KasGuard.Verdict.NO_KAS) {
            toast("Toko tertutup. Buka kas dulu (saldo awal) sebelum berjualan.", error = true)
            return
        }
        // paying makes canPay false, so a second tap cannot start another payBody.
        _ui.update { it.copy(paying = true) }
        viewModelScope.launch { payBody(kas, st) }
    }

    /**
     * Resets step, paid amount and method, and clears the last receipt.
     */
    fun newTransaction() = _ui.update {
        it.copy(step = 1, paidText = "", method = "cash", lastReceipt = null)
    }

    // ── Cetak ────────────────────────────────────────────────────────────
    /** Teks struk polos dari transaksi terakhir. */
    fun receiptText(): String? {
        val r = _ui.value.lastReceipt ?: return null
        val s = session.state.value
        // The receipt uses the current store info together with the stored transaction and items.
        return ReceiptBuilder.plainText(s.store, r.trx, r.items)
    }

    fun printReceipt() {
        // Does nothing when there is no receipt. Without a saved printer, the printer sheet opens.
        val r = _ui.value.lastReceipt ?: return
        val s = session.state.value
        if (s.printerAddress.isEmpty()) {
            toast("Pilih printer dulu")
            openSheet(Sheet.Printer)
            return
        }
        viewModelScope.launch {
            toast("Mencetak…")
            val bytes = ReceiptBuilder.escPos(s.store, r.trx, r.items)
            printer.print(s.printerAddress, bytes, s.printerKeep)
                .onSuccess { toast("Struk dicetak") }
                .onFailure { toast(it.message ?: "Gagal mencetak", error = true) }
        }
    }

    /** Toggle "tetap tersambung" untuk printer. */
    fun setPrinterKeep(keep: Boolean) {
        session.setPrinterKeep(keep)
        // The preference is saved at once, and applying it to the connection runs in the
        // coroutine.
        viewModelScope.launch { applyPrinterKeep(keep, this@MainViewModel) }
    }

    /** Sambungkan ulang printer tersimpan. */
    fun reconnectPrinter() {
        val s = session.state.value
        // Reconnect needs a saved printer. On success, printer.poke() is called after the toast.
        if (s.printerAddress.isEmpty()) { toast("Pilih printer dulu", error = true); return }
        viewModelScope.launch {
            toast("Menyambungkan ke ${s.printerName.ifBlank { "printer" }}…")
            printer.connectResult(s.printerAddress)
                .onSuccess { toast("Printer tersambung"); printer.poke() }
                .onFailure { toast(it.message ?: "Gagal tersambung", error = true) }
        }
    }

    // ── Printer ──────────────────────────────────────────────────────────
    fun bondedPrinters(): List<PrinterDevice> = printer.bonded()
    fun hasBluetoothPermission(): Boolean = printer.hasPermission()

    fun selectPrinter(d: PrinterDevice) {
        // Computed before setPrinter, so it reflects whether the address differs from the
        // previously saved one.
        val changed = session.state.value.printerAddress != d.address
        session.setPrinter(d.address, d.name)
        toast("Printer: ${d.name}")
        // The Boolean overload receives whether the address changed.
        viewModelScope.launch { selectPrinter(changed) }
    }
    fun testPrint() {
        val s = session.state.value
        if (s.printerAddress.isEmpty()) { toast("Pilih printer dulu", error = true); return }
        viewModelScope.launch {
            // A missing store name prints the test page with an empty name.
            val bytes = ReceiptBuilder.testPage(s.store?.name.orEmpty())
            printer.print(s.printerAddress, bytes, s.printerKeep)
                .onSuccess { toast("Tes cetak terkirim") }
                .onFailure { toast(it.message ?: "Gagal mencetak", error = true) }
        }
    }

    // ── Sync ─────────────────────────────────────────────────────────────
    fun syncNow() {
        viewModelScope.launch {
            // The count is taken before syncing, so the success toast reports how many were
            // pending, not how many went through. Any sync error replaces that toast.
            val before = pendingCount.value
            sync.syncAll()
            val err = sync.state.value.lastError
            if (err != null) toast(err, error = true)
            else toast(if (before > 0) "$before transaksi tersinkron" else "Sudah yang terbaru")
        }
    }

    /** Refresh katalog dari server secara manual, tanpa menunggu sync transaksi. */
    fun refreshCatalog() {
        viewModelScope.launch {
            // Each result type gets its own toast; a failure shows the server's message.
            when (val r = sync.refreshCatalog()) {
                is ApiResult.Ok -> toast("Katalog diperbarui")
                is ApiResult.Fail -> toast(r.message, error = true)
                is ApiResult.Network -> toast("Tidak ada koneksi ke server", error = true)
            }
        }
    }

    // ── Laporan kas ──────────────────────────────────────────────────────
    /** Baris laporan penutupan kas [k] dari ringkasan beku (summaryJson); null bila tak ada ringkasan. */
    fun kasReportLines(k: KasSessionEntity): List<RLine>? {
        // A kas without a frozen summary gives null. A missing close time falls back to the
        // opening time, and a missing closing balance prints as 0.
        val summary = Repository.decodeKasSummary(k.summaryJson) ?: return null
        return KasReportBuilder.lines(
            session.state.value.store?.name.orEmpty(), k.cashier, k.openedAtMs, k.closedAtMs ?: k.openedAtMs,
            summary, k.closingBalance ?: 0.0, k.closingNotes, closedBy = k.closedBy,
        )
    }

    /** Cetak laporan penutupan kas [k] ke printer tersimpan. */
    fun printKasReport(k: KasSessionEntity) {
        val s = session.state.value
        if (s.printerAddress.isEmpty()) { toast("Pilih printer dulu", error = true); return }
        // Printing is refused with a toast when the report cannot be built.
        val lines = kasReportLines(k) ?: run { toast("Laporan kas tidak tersedia", error = true); return }
        viewModelScope.launch {
            printer.print(s.printerAddress, KasReportBuilder.escPos(lines), s.printerKeep)
                .onSuccess { toast("Laporan kas dicetak") }
                .onFailure { toast(it.message ?: "Gagal mencetak", error = true) }
        }
    }
}

/**
 * Print width in dots for 58 mm paper, used to size the QR raster.
 */
private const val PAPER_DOTS_58MM = 384

// Kode unik hanya ditambahkan untuk metode non-tunai.
fun UiState.totals(): Totals {
    // The discount is capped at the subtotal, the unique code applies only for non-cash methods
    // with uniqueOn, and the total is floored at 0. For example, subtotal 100.000, coupon 120.000
    // and transfer code 37 give discount 100.000 and total 37.
    val sub = cart.sumOf { it.price * it.qty }
    val disc = min(coupon?.discount ?: 0.0, sub)
    val kode = if (method != "cash" && uniqueOn) uniqueVal else 0
    return Totals(sub, disc, kode, max(0.0, sub - disc + kode))
}

// Tombol bayar aktif bila tidak sedang membayar dan PaymentRules mengizinkan.
fun UiState.canPay(): Boolean = !paying &&
    PaymentRules.canPay(method, totals().total, paidText.toDoubleOrNull() ?: 0.0, proofPath != null, cart.isNotEmpty())

/**
 * Any exception while building or packing the QR gives null, and the receipt then prints without
 * the image.
 */
internal fun printPoQr(qrCode: String): RasterImage? = runCatching {
        QrRaster.pack(QrMatrix.modules(qrCode), paperDots = PAPER_DOTS_58MM)
    }.getOrNull()
