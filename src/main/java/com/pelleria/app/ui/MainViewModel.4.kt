package com.pelleria.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.app.Graph
import com.pelleria.app.data.Repository
import com.pelleria.app.data.SessionStore
import com.pelleria.app.data.local.KasSessionEntity
import com.pelleria.app.data.local.ReturEntity
import com.pelleria.app.data.remote.ApiClient
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.data.remote.KasExtSnapshot
import com.pelleria.app.domain.ExternalTotals
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.KasMath
import com.pelleria.app.domain.KasSummary
import com.pelleria.app.domain.MethodTotal
import com.pelleria.app.sync.SyncManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val session: SessionStore = Graph.session
    private val repo: Repository = Graph.repo
    private val sync: SyncManager = Graph.sync
    private val api: ApiClient = Graph.api

    private val _ui = MutableStateFlow(UiState())

    val online: StateFlow<Boolean> = sync.online

    val returs: StateFlow<List<ReturEntity>> =
        repo.returs.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Eagerly starts collecting at once, so .value is current even without UI subscribers.
     */
    private val activeKas: StateFlow<KasHolder> =
        repo.activeKasSession.map { KasHolder(it) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, KasHolder(null))

    private val kasSummary: StateFlow<KasSummary?> =
        repo.kasSummary.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Mengembalikan pesan kesalahan, atau null bila entri kas berhasil diproses. */
    fun addKasEntry(type: String, amount: Double, category: String, notes: String): String? {
        val kas = activeKas.value.session
            ?: return "Tidak ada sesi kas aktif. Buka kas terlebih dahulu."
        // Zero and negative amounts are rejected for both "in" and "out".
        if (amount <= 0.0) {
            return "Nominal harus lebih dari 0"
        }
        // The summary starts as null, so until it is computed the cash-out limit is the opening
        // balance.
        val expected = kasSummary.value?.expected ?: kas.openingBalance
        if (type == "out" && !KasMath.canCashOut(expected, amount)) {
            return "Kas keluar (" + Fmt.rp(amount) + ") melebihi saldo saat ini (" + Fmt.rp(expected) +
                "). Tidak bisa negatif."
        }
        viewModelScope.launch {
            repo.addKasEntry(kas.uuid, type, amount, category, notes.trim(), System.currentTimeMillis())
            toast("Kas " + (if (type == "in") "masuk" else "keluar") + " berhasil dicatat.")
            sync.kick()
        }
        // Null means the entry passed validation, but the write finishes later in the coroutine.
        return null
    }

    private suspend fun fetchKasExternal(kas: KasSessionEntity): KasExt {
        // Snapshot tersimpan hanya dipakai bila milik sesi kas yang sama.
        var snapshot: KasExtSnapshot? = session.kasExt.value
        // A snapshot from another kas session is dropped, so totals from an earlier session are
        // never shown as cached data for this one.
        if (snapshot == null || snapshot.sessionUuid != kas.uuid) {
            snapshot = null
        }
        if (session.token() == null) {
            return fallback(snapshot, "Belum login")
        }
        if (!online.value) {
            return fallback(snapshot, "Sedang offline")
        }
        // withTimeoutOrNull yields null after 8 seconds, and that case falls back the same way as
        // a network failure.
        val result = withTimeoutOrNull(8000L) {
            api.kasExternal(Fmt.serverTime(kas.openedAtMs))
        } ?: return fallback(snapshot, "Server tidak menjawab")

        return when (result) {
            is ApiResult.Ok -> {
                // The snapshot is saved under this session's uuid before mapping, so later offline
                // or failed loads can reuse it.
                session.setKasExt(
                    KasExtSnapshot(kas.uuid, System.currentTimeMillis(), result.data.sales, result.data.returs)
                )
                val sales = result.data.sales.map { MethodTotal(it.method, it.cnt, it.total) }
                val returs = result.data.returs.map { MethodTotal(it.method, it.cnt, it.total) }
                KasExt.Ready(ExternalTotals(sales, returs))
            }
            is ApiResult.Fail -> {
                // A 401 marks the login as expired, but the stored snapshot for this session is
                // still shown.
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
        // Loading is set before the coroutine starts, and kas is captured here so the result
        // belongs to the session active at call time.
        _ui.update { it.copy(kasExt = KasExt.Loading) }
        viewModelScope.launch {
            _ui.update { it.copy(kasExt = fetchKasExternal(kas)) }
        }
    }

    private companion object {
        /** Pakai data tersimpan (basi) bila ada, selain itu tandai tidak tersedia beserta alasannya. */
        fun fallback(snapshot: KasExtSnapshot?, reason: String): KasExt =
            if (snapshot != null) {
                KasExt.Cached(snapshot.toTotals(), snapshot.fetchedAtMs, reason)
            } else {
                KasExt.Unavailable(reason)
            }
    }
}
