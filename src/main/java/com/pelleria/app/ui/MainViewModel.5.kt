package com.pelleria.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.app.Graph
import com.pelleria.app.data.PoListItem
import com.pelleria.app.data.Repository
import com.pelleria.app.data.SessionStore
import com.pelleria.app.data.local.OpnameEntity
import com.pelleria.app.data.local.OpnameItemEntity
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.data.remote.KasCurrentData
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.KasDuplicates
import com.pelleria.app.domain.OpnameEntry
import com.pelleria.app.domain.OpnameMath
import com.pelleria.app.sync.SyncManager
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class MainViewModel(app: Application) : AndroidViewModel(app) {
  val session: SessionStore = Graph.session
  val repo: Repository = Graph.repo
  val sync: SyncManager = Graph.sync

  private val _ui = MutableStateFlow(UiState())

  /**
   * Started eagerly so closeKas can read .value at once. The storeId is read only once, when the
   * view model is created.
   */
  private val activeKas: StateFlow<KasHolder> = repo.activeKas(session.state.value.storeId)
    .map { KasHolder(it) }
    .stateIn(viewModelScope, SharingStarted.Eagerly, KasHolder(null))

  val poList: StateFlow<List<PoListItem>> = repo.poList(session.state.value.storeId)
    .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

  // ── Kas ──

  fun closeKas(closingBalance: Double, notes: String) {
    val s = activeKas.value.session ?: return
    // Blocks a second tap while a close is running. Every exit path below resets closeBusy.
    if (_ui.value.closeBusy) return
    _ui.update { it.copy(closeBusy = true) }
    viewModelScope.launch {
      val name = session.state.value.user?.name
      // Saat online, tanya server (maks. 6 detik) apakah kas ini sudah ditutup di perangkat lain.
      val requested = if (online.value) {
        (withTimeoutOrNull(6_000) { repo.kasCurrent(s.uuid) } as? ApiResult.Ok<KasCurrentData>)?.data?.requested
      } else null
      // When the server reports this kas already closed on another device, its balance and close
      // time win, falling back to the local balance and now. Nothing is synced afterwards because
      // the server already holds the closure.
      if (requested?.status == "closed") {
        val closedAt = requested.closedAt?.let { Fmt.parseServerTime(it) } ?: System.currentTimeMillis()
        val closing = requested.closingBalance ?: closingBalance
        try {
          // Ikuti penutupan dari server: saldo, catatan dan waktu tutup diambil dari server.
          repo.closeKas(s.uuid, closing, requested.closingNotes ?: "", closedAt,
            edited = false, auditTag = KasDuplicates.followerLabel(requested.closingNotes), syncLocked = false)
        } catch (_: Exception) {
          // Gagal simpan lokal diabaikan; laporan server tetap disegarkan di bawah.
        }
        refreshServerReport()
        // The refreshed session is shown only if it carries a summary; otherwise the UI gets null.
        val ensured = repo.kasByUuid(s.uuid)?.takeIf { it.summaryJson != null }
        session.setKasExt(null)
        _ui.update { it.copy(closeBusy = false, sheet = Sheet.None, kasSession = ensured, kasExt = KasExt.Idle) }
        toast("Kas sudah ditutup lebih dulu di perangkat lain · saldo akhir ${Fmt.rp(closing)}", true)
        return@launch
      }

      // Tutup secara lokal, dengan ikhtisar eksternal (bila ada) ikut disimpan.
      val ext = fetchKasExternal(s)
      val extVal = when (ext) { is KasExt.Ready -> ext.ext; is KasExt.Cached -> ext.ext; else -> null }
      // A fresh Ready summary gets 0 here; only a cached one carries its own timestamp.
      val extAt = (ext as? KasExt.Cached)?.atMs ?: 0L
      val closed = try {
        repo.closeKas(s.uuid, closingBalance, notes.trim(), System.currentTimeMillis(), extVal, extAt,
          auditTag = name)
      } catch (_: Exception) { null }
      // A failed local close leaves the sheet open and clears closeBusy so the user can retry.
      if (closed == null) {
        _ui.update { it.copy(closeBusy = false) }
        toast("Gagal menutup kas. Coba lagi.", true)
        return@launch
      }
      session.setKasExt(null)
      _ui.update { it.copy(closeBusy = false, sheet = Sheet.None, kasSession = closed, kasExt = KasExt.Idle) }
      sync.kick()
    }
  }

  // ── Opname ──
  // Hanya item yang jumlahnya berubah yang disimpan; pengiriman ke server lewat sync.kick().
  fun submitOpname(notes: String, entries: List<OpnameEntry>): String? {
    val cur = session.state.value
    val u = cur.user ?: return "Belum login"
    if (!cur.canOpname) return "Akun ini tidak punya izin Stock Opname."
    // A non-null result is a user-facing error message, returned before anything is written.
    OpnameMath.validate(entries)?.let { return it }
    val changed = OpnameMath.changed(entries)
    val now = System.currentTimeMillis()
    val uuid = UUID.randomUUID().toString()
    val head = OpnameEntity(
      uuid, cur.storeId, u.id, u.name,
      (notes.trim().ifEmpty { OpnameMath.defaultNotes(now) }).take(200),
      now, Fmt.serverTime(now), "PENDING", 0, null, 0, null, null,
    )
    val items = changed.map { OpnameItemEntity(opnameUuid = uuid, productId = it.productId, variantId = it.variantId, productName = it.name, variantName = it.variantName, system = it.expected, counted = it.counted, countedAt = it.countedAtMs) }
    viewModelScope.launch {
      try { repo.saveOpname(head, items) } catch (e: Exception) { toast("Gagal menyimpan opname: ${e.message?.take(80)}", true); return@launch }
      _ui.update { it.copy(sheet = Sheet.None) }
      toast("Opname dicatat · ${items.size} produk berubah")
      sync.kick()
    }
    // Null means only that the input passed the checks. The save runs afterwards, and a failure is
    // reported by toast, not by this return value.
    return null
  }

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
      // The raw photo is deleted even when processing failed.
      withContext(Dispatchers.IO) { PoProofProcessor.discardRaw(tmp) }
      if (path == null) toast("Foto gagal diproses. Coba ambil ulang.", true)
      onDone(path)
    }
  }

}
