package com.pelleria.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.app.Graph
import com.pelleria.app.data.local.KasSessionEntity
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.domain.KasGuard
import com.pelleria.app.print.PrinterDevice
import com.pelleria.app.print.PrinterState
import com.pelleria.app.print.ReceiptBuilder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

// Part of the MainViewModel class: it covers proof photos, receipt printing,
// printer connection, and the sync and catalog actions. The members below are
// declared in other parts of the class and are used here:
// val pendingCount: StateFlow<Int>
// fun toast(msg: String, error: Boolean)
// fun openSheet(s: Sheet)
class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val session = Graph.session
    private val sync = Graph.sync
    private val printer = Graph.printer

    private val _ui = MutableStateFlow(UiState())
    private val activeKas: StateFlow<KasHolder>
    val printerState: StateFlow<PrinterState>

    /** Foto bukti diterima dari kamera. Gambar diproses di background dan disimpan ke
     * penyimpanan internal (folder "proofs"). File sementara (tmp) dihapus setelahnya. */
    fun onProofTaken(tmp: File) {
        viewModelScope.launch {
            val outDir = File(getApplication<Application>().filesDir, "proofs")
            // A null result means the photo could not be processed. The user is asked to retake
            // it.
            val proof: File? = withContext(Dispatchers.IO) { processProof(tmp, outDir) }
            // The temporary camera file is deleted whether or not processing succeeded, so a
            // failed shot leaves nothing behind in temporary storage.
            withContext(Dispatchers.IO) { tmp.delete() }
            if (proof == null) {
                toast("Foto gagal diproses. Coba ambil ulang.", error = true)
                return@launch
            }
            // The previous proof is discarded only after the new one is ready, so a failed retake
            // keeps the earlier photo.
            discardProofFile(_ui.value.proofPath)
            _ui.update { it.copy(proofPath = proof.absolutePath) }
        }
    }

    fun removeProof() {
        discardProofFile(_ui.value.proofPath)
        _ui.update { it.copy(proofPath = null) }
    }

    /** Hapus file bukti dari storage (off-main). Dipanggil saat foto diganti/dihapus
     * agar penyimpanan internal tidak bertumpuk. */
    private fun discardProofFile(path: String?) {
        if (path.isNullOrEmpty()) return
        // Fire-and-forget on IO. An empty or null path means there is no file to remove.
        viewModelScope.launch(Dispatchers.IO) { File(path).delete() }
    }

    // ── Transaksi POS ─────────────────────────────────────────────────────

    fun pay() {
        // This snapshot is what paySale receives, so edits made while paying do not change the
        // sale.
        val st = _ui.value
        if (!canPay(st)) return
        // KasGuard: penjualan hanya diterima jika ada sesi kas yang terbuka.
        val kas: KasSessionEntity? = activeKas.value.session
        // The sale is refused only on the NO_KAS verdict. Any other verdict lets it through.
        if (KasGuard.canSell(kas != null, null) == KasGuard.Verdict.NO_KAS) {
            toast("Toko tertutup. Buka kas dulu (saldo awal) sebelum berjualan.", error = true)
            return
        }
        // Set paying before launching, so the UI reflects the sale right away.
        _ui.update { it.copy(paying = true) }
        viewModelScope.launch { paySale(kas, st) }
    }

    fun newTransaction() = _ui.update {
        it.copy(step = 1, amountPaid = "", payMethod = "cash", lastReceipt = null)
    }

    // ── Cetak ────────────────────────────────────────────────────────────
    /** Teks struk polos dari transaksi terakhir. */
    fun receiptText(): String? {
        val r = _ui.value.lastReceipt ?: return null
        val s = session.state.value
        return ReceiptBuilder.plainText(s.store, r.trx, r.items)
    }

    fun printReceipt() {
        val r = _ui.value.lastReceipt ?: return
        val s = session.state.value
        // An empty address means no printer has been chosen, so the picker sheet opens instead.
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
        // The setting is persisted first, then applied to the live connection.
        session.setPrinterKeep(keep)
        viewModelScope.launch { applyPrinterKeep(keep) }
    }

    /** Sambungkan ulang printer tersimpan. */
    fun reconnectPrinter() {
        val s = session.state.value
        if (s.printerAddress.isEmpty()) { toast("Pilih printer dulu", error = true); return }
        viewModelScope.launch {
            // Falls back to a generic label when the saved name is blank.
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
        // Compare before setPrinter, because setPrinter overwrites the stored address.
        val changed = session.state.value.printerAddress != d.address
        session.setPrinter(d.address, d.name)
        toast("Printer: ${d.name}")
        viewModelScope.launch { afterPrinterChange(changed) }
    }
    fun testPrint() {
        val s = session.state.value
        if (s.printerAddress.isEmpty()) { toast("Pilih printer dulu", error = true); return }
        viewModelScope.launch {
            // With no store, the test page gets an empty name.
            val bytes = ReceiptBuilder.testPage(s.store?.name.orEmpty())
            printer.print(s.printerAddress, bytes, s.printerKeep)
                .onSuccess { toast("Tes cetak terkirim") }
                .onFailure { toast(it.message ?: "Gagal mencetak", error = true) }
        }
    }

    // ── Sync ─────────────────────────────────────────────────────────────
    fun syncNow() {
        viewModelScope.launch {
            // Capture the count before syncing. Afterwards it would already have dropped, so the
            // success message reports what was pending at the start.
            val before = pendingCount.value
            sync.syncAll()
            // syncAll reports failure only through sync.state, so the error is read after it
            // returns.
            val err = sync.state.value.lastError
            if (err != null) toast(err, error = true)
            else toast(if (before > 0) "$before transaksi tersinkron" else "Sudah yang terbaru")
        }
    }

    /** Refresh katalog dari server secara manual, tanpa menunggu sync transaksi. */
    fun refreshCatalog() {
        viewModelScope.launch {
            when (val r = sync.refreshCatalog()) {
                is ApiResult.Ok -> toast("Katalog diperbarui")
                is ApiResult.Fail -> toast(r.message, error = true)
                is ApiResult.Network -> toast("Tidak ada koneksi ke server", error = true)
            }
        }
    }

}
