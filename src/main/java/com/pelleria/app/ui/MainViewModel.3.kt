package com.pelleria.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.app.Graph
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.domain.Fmt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val session = Graph.session
    val repo = Graph.repo
    val sync = Graph.sync
    private val api = Graph.api

    private val _ui = MutableStateFlow(UiState())

        val online: StateFlow<Boolean>
        private val activeKas: StateFlow<KasHolder>

    /**
     * Mengambil alih kas yang masih terbuka di server ke perangkat ini.
     * true bila kas berhasil diadopsi ke DB lokal.
     */
    private suspend fun adoptOpenKas(): Boolean {
        val st = session.state.value
        // Without a store, token or connection, the server is never queried.
        if (st.storeId == 0L || session.token() == null || !online.value) return false
        // The call is capped at 8 seconds. A timeout or any non-Ok result counts as no adoption,
        // so openKas then opens the kas locally.
        val res = withTimeoutOrNull(8000) { api.kasCurrent(null) } as? ApiResult.Ok ?: return false
        val d = res.data
        val open = d.session ?: return false
        val holder = activeKas.value.session
        // The local holder is checked only after the network call, so a kas opened locally while
        // the request was pending still blocks adoption.
        if (holder != null) return false           // sudah ada kas terbuka
        val local = repo.adoptKas(st.storeId, d) ?: return false
        val who = open.openedByName.ifBlank { "perangkat lain" }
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
        // kasChecking is set before the coroutine starts, so a second call during a running check
        // returns immediately.
        if (_ui.value.kasChecking || activeKas.value.session != null) return
        _ui.update { it.copy(kasChecking = true) }
        viewModelScope.launch {
            try {
                // The last report is refreshed only when no open kas was adopted.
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
        val res = withTimeoutOrNull(6000) { api.kasLastReport() } as? ApiResult.Ok ?: return
        val r = res.data?.report ?: return
        repo.applyServerReport(st.storeId, r)
    }

    fun openKas(amount: Double, notes: String) {
        val st = session.state.value
        val u = st.user ?: return
        viewModelScope.launch {
            // Perangkat lain mungkin baru saja membuka kas → adopsi, jangan dobel
            if (adoptOpenKas()) return@launch
            repo.openKas(st.storeId, u.id, u.name, amount, notes.trim(), System.currentTimeMillis())
            toast(if (online.value) "Kas dibuka · Saldo: ${Fmt.rp(amount)}"
                  else "Kas dibuka · Saldo: ${Fmt.rp(amount)} (offline — bila kas toko sudah dibuka di perangkat lain, digabung saat online)")
            // The sync is started after the local write, whether online or offline.
            sync.kick()
        }
    }

}
