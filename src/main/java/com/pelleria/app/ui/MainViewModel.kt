package com.pelleria.app.ui

import android.app.Application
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
import com.pelleria.app.data.local.OpnameEntity
import com.pelleria.app.data.local.OutboxEntity
import com.pelleria.app.data.local.ReturEntity
import com.pelleria.app.data.remote.ApiClient
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.domain.CartLine
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.KasSummary
import com.pelleria.app.domain.RefTotal
import com.pelleria.app.domain.StockBook
import com.pelleria.app.print.PrinterManager
import com.pelleria.app.print.PrinterState
import com.pelleria.app.sync.SyncManager
import com.pelleria.app.sync.SyncState
import kotlinx.coroutines.ExperimentalCoroutinesApi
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
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val session: SessionStore = Graph.session
    private val repo: Repository = Graph.repo
    private val sync: SyncManager = Graph.sync
    private val api: ApiClient = Graph.api
    private val printer: PrinterManager = Graph.printer

    /**
     * The app opens on the cashier screen only when the user is logged in and a catalog has been
     * pulled at least once (catalogAtMs > 0); otherwise it opens on login.
     */
    private val _ui = MutableStateFlow(
        UiState(
            phase = if (session.state.value.loggedIn && session.state.value.catalogAtMs > 0L) Phase.KASIR else Phase.LOGIN,
            viewGrid = session.viewGrid(),
        )
    )
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    init {
        // Error sinkron ditampilkan sebagai toast, sekali per perubahan.
        viewModelScope.launch {
            // distinctUntilChanged makes the same error toast once. When the error clears to null,
            // a later repeat of the same message toasts again.
            sync.state.map { it.lastError }.distinctUntilChanged().collect { err ->
                if (err != null) toastError(err)
            }
        }

        // Logo app dari branding server.
        viewModelScope.launch {
            // If the branding call fails, the stored logo is left as it is and no toast is shown.
            val result = api.branding()
            if (result is ApiResult.Ok) {
                session.setAppLogo(result.data.appLogoUrl)
            }
        }
    }

    /**
     * tryEmit never suspends. A toast emitted while nobody collects is lost, and with more than 8
     * waiting, further toasts are dropped.
     */
    private val _events = MutableSharedFlow<Toast>(extraBufferCapacity = 8)
    val events: SharedFlow<Toast> = _events.asSharedFlow()

    val sessionState: StateFlow<SessionState> = session.state
    val syncState: StateFlow<SyncState> = sync.state
    val online: StateFlow<Boolean> = Graph.network.online
    val catalog: StateFlow<Catalog?> = repo.catalog.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Repository queries restart only when the store id changes. flatMapLatest cancels the
     * previous store's query.
     */
    private val storeIdFlow: Flow<Long> = session.state.map { it.storeId }.distinctUntilChanged()

    val pendingUnits: StateFlow<Map<String, Int>> = storeIdFlow
        .flatMapLatest { repo.pendingUnits(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    val outbox: StateFlow<List<OutboxEntity>> = storeIdFlow
        .flatMapLatest { repo.outbox(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val pendingCount: StateFlow<Int> = storeIdFlow
        .flatMapLatest { repo.pendingCount(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    val reviewCount: StateFlow<Int> = storeIdFlow
        .flatMapLatest { repo.reviewCount(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    val opnames: StateFlow<List<OpnameEntity>> = storeIdFlow
        .flatMapLatest { repo.opnames(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Same as stock, but nothing is counted as held by the cart.
     */
    val systemStock: StateFlow<StockBook> = combine(catalog, pendingUnits) { cat, pending ->
        StockBook(cat?.baseStock.orEmpty(), pending, emptyMap())
    }.stateIn(viewModelScope, SharingStarted.Eagerly, StockBook.EMPTY)

    val returs: StateFlow<List<ReturEntity>> = storeIdFlow
        .flatMapLatest { repo.returs(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The initial KasHolder(false, null) means "not loaded yet". It is distinct from (true, null),
     * which means loaded with no open session.
     */
    val activeKas: StateFlow<KasHolder> = storeIdFlow
        .flatMapLatest { storeId -> repo.activeKas(storeId).map { KasHolder(true, it) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, KasHolder(false, null))

    val lastClosedKas: StateFlow<KasSessionEntity?> = storeIdFlow
        .flatMapLatest { repo.lastClosedKas(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Follows the active session's id; this is empty when no session is open.
     */
    val kasEntries: StateFlow<List<KasEntryEntity>> = activeKas
        .flatMapLatest { holder -> holder.session?.let { repo.kasEntries(it.id) } ?: flowOf(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val kasSummary: StateFlow<KasSummary?> = activeKas
        .flatMapLatest { holder -> holder.session?.let { repo.kasSummary(it) } ?: flowOf(null) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val kasLocalSummary: StateFlow<KasSummary?> = activeKas
        .flatMapLatest { holder -> holder.session?.let { repo.kasLocalSummary(it) } ?: flowOf(null) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val kasDirtyCount: StateFlow<Int> = storeIdFlow
        .flatMapLatest { repo.kasDirtyCount(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    init {
        // Sesi kas yang tadinya aktif lalu tertutup → toko tutup.
        viewModelScope.launch {
            // Starts false, so the first emissions (not loaded, or loaded without a session) never
            // count as a closing. Only an open → closed change does.
            var hadKas = false
            activeKas.collect { holder ->
                val open = holder.session != null
                if (hadKas && !open) onStoreClosed()
                hadKas = open
            }
        }
    }

    /** Reset transaksi berjalan saat toko ditutup; sheet tingkat toko tetap terbuka. */
    private fun onStoreClosed() {
        // The proof path is read here, before the update below sets it to null.
        discardProofFile(_ui.value.proofPath)
        _ui.update { s -> s.copy(qty = 1, query = "", cart = emptyList(), customerId = null, priceListId = null,
            customerInput = "", note = "", byCommission = false, payMethod = "cash", cashInput = "", menuVisible = false,
            catSheetTab = 0, splitTarget = null, showDraftManager = false, proofPath = null,
            sheet = if (s.sheet is Sheet.Menu || s.sheet is Sheet.Sync || s.sheet is Sheet.Printer || s.sheet is Sheet.Opname || s.sheet is Sheet.Po || s.sheet is Sheet.OnlineOrder) s.sheet else Sheet.None,
            scannedStock = emptyMap(), kasReviewCleared = s.kasReview == null) }
    }

    /**
     * Recomputed only when the cart list actually changes, along with catalog and pending units.
     */
    val stock: StateFlow<StockBook> = combine(
        catalog,
        pendingUnits,
        _ui.map { it.cart }.distinctUntilChanged(),
    ) { cat, pending, cart ->
        StockBook(cat?.baseStock.orEmpty(), pending, StockBook.cartUnits(cart))
    }.stateIn(viewModelScope, SharingStarted.Eagerly, StockBook.EMPTY)

    /** Gabung stok sistem (pull + belum-disinkron) dengan yang dipegang keranjang. */
    private fun freshStock(cart: List<CartLine>): StockBook {
        // Built from current .value snapshots so the caller can pass a cart that is not yet in
        // _ui. It does not wait for stock to re-emit.
        val base = catalog.value?.baseStock.orEmpty()
        val held = StockBook.cartUnits(cart)
        return StockBook(base, pendingUnits.value, held)
    }

    private fun toast(msg: String, error: Boolean = false) { _events.tryEmit(Toast(msg, error)) }

    fun toastInfo(msg: String) = toast(msg)

    fun toastError(msg: String) = toast(msg, true)

    /**
     * Uses the device clock.
     */
    private fun today(): String = Fmt.serverDate(System.currentTimeMillis())

    val poList: StateFlow<List<PoListItem>> = storeIdFlow
        .flatMapLatest { repo.poList(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val ooList: StateFlow<List<OoListItem>> = storeIdFlow
        .flatMapLatest { repo.ooList(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val returTotals: StateFlow<Map<String, RefTotal>> = storeIdFlow
        .flatMapLatest { repo.returTotals(it) }
        .map { totals -> totals.associateBy { it.ref } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    val printerState: StateFlow<PrinterState> = printer.state
}
