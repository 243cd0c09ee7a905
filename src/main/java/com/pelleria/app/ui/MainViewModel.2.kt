package com.pelleria.app.ui

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.app.Graph
import com.pelleria.app.data.remote.ApiResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class MainViewModel(application: Application) : AndroidViewModel(application) {

    val session = Graph.session
    private val repo = Graph.repo
    private val sync = Graph.sync
    private val api = Graph.api

    private val _ui = MutableStateFlow(UiState(gridMode = repo.prefGridMode()))
    private val online: StateFlow<Boolean>
    /* ════════════════ AUTH ════════════════ */

    fun login(username: String, password: String) {
        if (username.isBlank() || password.isBlank()) {
            _ui.update { it.copy(loginError = "Username dan password wajib diisi.") }; return
        }
        // Login is refused offline before any network call is made.
        if (!online.value) {
            _ui.update { it.copy(loginError = "Login butuh internet. Nyalakan internet lalu coba lagi.") }; return
        }
        _ui.update { it.copy(loggingIn = true, loginError = null) }
        viewModelScope.launch {
            val r = api.login(username.trim(), password, session.deviceId(),
                (Build.MANUFACTURER + " " + Build.MODEL).take(100), "1.0.0")
            when (r) {
                is ApiResult.Ok -> {
                    // When saveLogin reports true, the cached catalog is wiped so the full pull
                    // below starts from empty.
                    if (session.saveLogin(r.data)) repo.clearCatalog()
                    _ui.update { it.copy(loggingIn = false, phase = Phase.DOWNLOAD, downloadStage = 1, downloadError = null) }
                    downloadCatalog()
                }
                is ApiResult.Fail -> _ui.update { it.copy(loggingIn = false, loginError = loginMessage(r)) }
                is ApiResult.Network ->
                    _ui.update { it.copy(loggingIn = false, loginError = "Tidak dapat terhubung ke server. Periksa internet Anda.") }
            }
        }
    }

    private fun loginMessage(f: ApiResult.Fail) = when (f.code) {
        "invalid_credentials" -> "Username atau password salah."
        "rate_limited" -> "Terlalu banyak percobaan. Coba lagi 15 menit lagi."
        "bad_response" -> "Server mengirim jawaban yang tidak dikenali. Hubungi admin."
        else -> f.message.ifBlank { "Login gagal (HTTP ${f.http})." }
    }

    /**
     * On failure the phase stays DOWNLOAD with downloadError set, and retryDownload runs this
     * again from stage 1.
     */
    private suspend fun downloadCatalog() {
        _ui.update { it.copy(phase = Phase.DOWNLOAD, downloadStage = 1, downloadError = null) }
        val r = sync.pullCatalog(full = true)
        when (r) {
            is ApiResult.Ok -> {}
            is ApiResult.Fail -> { _ui.update { it.copy(downloadError = r.message) }; return }
            is ApiResult.Network -> { _ui.update { it.copy(downloadError = "Koneksi terputus saat mengunduh data toko.") }; return }
        }
        // Tampilkan tahap unduhan berikutnya secara bertahap
        for (s in 2..4) { delay(250); _ui.update { it.copy(downloadStage = s) } }
        delay(300)
        _ui.update { it.copy(phase = Phase.KASIR, catalogVersion = 1) }
        // Background sync starts only after a successful full catalog pull.
        sync.kick()
    }

    fun retryDownload() { viewModelScope.launch { downloadCatalog() } }

    fun reLogin() { _ui.update { it.copy(phase = Phase.LOGIN, loginError = null, sheet = Sheet.None) } }

    /**
     * Kembali dari layar login tanpa benar-benar login — hanya mungkin kalau
     * memang ada sesi aktif.
     * Kalau tidak ada sesi sama sekali, user tidak boleh berhenti di login screen.
     */
    fun cancelLogin() {
        // With no active session the user stays on the login screen.
        if (session.state.value.loggedIn) {
            _ui.update { it.copy(phase = Phase.KASIR) }
        }
    }

    fun logout() {
        viewModelScope.launch {
            _ui.update { it.copy(sheet = Sheet.None) }
            // Buang file bukti yang masih tertunda
            discardProofFile(_ui.value.proofPath)
            // Push pending changes while the session still exists, giving up after 5 seconds so
            // logout never hangs offline; the session is cleared either way.
            withTimeoutOrNull(5_000) { sync.pushChanges() }
            session.clearSession()
            // The whole UI state is reset; only gridMode carries over.
            _ui.value = UiState(phase = Phase.LOGIN, gridMode = _ui.value.gridMode)
        }
    }
}
