package com.pelleria.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.app.Graph
import com.pelleria.app.data.local.PoEntity
import com.pelleria.app.data.local.PoItemEntity
import com.pelleria.app.data.local.PoOpEntity
import com.pelleria.app.domain.PoStatus
import com.pelleria.app.print.PoReceiptBuilder
import com.pelleria.app.print.PoReceiptData
import com.pelleria.app.print.PoReceiptItem
import com.pelleria.app.print.PoStoreInfo
import com.pelleria.app.print.RLine
import kotlinx.coroutines.launch
import java.util.UUID

// This file shows part of the class MainViewModel. This part handles purchase-order
// actions (cancel, pickup, discard) and builds the receipt lines for a PO.
// Members used here, declared in other parts:
//   val systemStock: StateFlow<StockBook>
//   fun toast(msg: String, error: Boolean)
//   private fun discardProofFile(path: String)
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val session = Graph.session
    private val repo = Graph.repo
    private val sync = Graph.sync

    /**
     * Batalkan PO: status jadi "cancelled" + op "cancel" di outbox.
     * Hanya untuk PO yang masih terbuka (PoStatus.isOpen).
     * Mengembalikan pesan error bila ditolak, null bila berhasil dijadwalkan.
     */
    fun cancelPo(po: PoEntity): String? {
        val s = session.state.value
        val actor = s.user ?: return "Belum login"
        if (!s.canPo) return "Akun ini tidak punya izin PO."
        if (!PoStatus.isOpen(po.status)) {
            return if (po.status == "completed" || po.status == "picked_up") "PO sudah selesai, tidak bisa dibatalkan" else "PO sudah dibatalkan"
        }
        val now = System.currentTimeMillis()
        val op = PoOpEntity(
            UUID.randomUUID().toString(), s.storeId, actor.id,
            po.uuid, po.serverId, "cancel",
            "cash", 0.0, 0.0, 0, null, now,
            "PENDING", 0, null, null, null, null,
        )
        // The cancelled PO and its "cancel" op are saved together, and sync is kicked only after
        // that save succeeds.
        viewModelScope.launch {
            try {
                repo.savePoChange(po.copy(status = "cancelled", updatedAtMs = now), op)
            } catch (e: Exception) {
                // Error text is capped at 80 characters to keep the toast short.
                toast("Gagal membatalkan PO: ${e.message?.take(80)}", true)
                return@launch
            }
            toast("PO ${po.poNo} dibatalkan")
            sync.kick()
        }
        // Returns null as soon as the save is scheduled. A later save failure is reported only
        // through the toast.
        return null
    }

    /**
     * Catat pengambilan produk: butuh login, izin PO, PO sudah completed (lunas) dan foto bukti
     * (proofPath). Enqueue op "pickup" di outbox; PO jadi picked_up. onError/onDone memberi tahu UI hasilnya.
     */
    fun submitPoPickup(po: PoEntity, proofPath: String?, onDone: (Boolean) -> Unit = {}, onError: (String) -> Unit = {}) {
        fun fail(msg: String) { toast(msg, true); onError(msg); onDone(false) }

        val s = session.state.value
        val actor = s.user
        if (actor == null) { toast("Belum login", true); onError("Belum login"); onDone(false); return }
        if (!s.canPo) { toast("Akun ini tidak punya izin PO.", true); onError("Akun ini tidak punya izin PO."); onDone(false); return }
        // A set pickedUpAtMs counts as already picked up even when the status says otherwise.
        if (po.status == "picked_up" || po.pickedUpAtMs != null) { toast("PO ini sudah diambil", true); onError("PO ini sudah diambil"); onDone(false); return }
        if (po.status != "completed") { toast("PO belum lunas, belum bisa diambil", true); onError("PO belum lunas, belum bisa diambil"); onDone(false); return }
        if (proofPath == null) { toast("Foto bukti pengambilan wajib", true); onError("Foto bukti pengambilan wajib"); onDone(false); return }
        // Guards that need no database run before launching. The stock check runs inside the
        // coroutine because it reads the PO items.
        viewModelScope.launch {
            // Cek stok segar: kalau PO sudah memotong stok (po.stockDeducted), stok tidak boleh minus;
            // kalau belum, stok wajib cukup untuk jumlah yang diambil.
            val stock = systemStock.value
            // Quantities are summed per product and variant, so two lines of the same item with
            // qty 2 and 3 are checked as one need of 5. Insertion order keeps the first failing
            // item in PO order.
            val needed = LinkedHashMap<Pair<Long, Long?>, Int>()
            val names = HashMap<Pair<Long, Long?>, String>()
            for (pi in repo.poItemsOnce(po.uuid)) {
                val key = pi.productId to pi.variantId
                needed[key] = (needed[key] ?: 0) + pi.qty
                // A later line with the same key overwrites the label. The variant is appended
                // only when it is not blank.
                names[key] = pi.name + if (pi.variantName.isBlank()) "" else " — ${pi.variantName}"
            }
            val sudahDipotong = po.stockDeducted
            // When the PO already deducted stock, systemLeft already excludes its quantity, so
            // only a negative balance blocks pickup. Otherwise the remaining stock must cover the
            // full quantity.
            for ((key, qty) in needed) {
                val left = stock.systemLeft(key.first, key.second)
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
            // The op carries proofPath so the photo travels with the outbox entry. Status and
            // pickup time share the same timestamp.
            try {
                repo.savePoChange(po.copy(status = "picked_up", pickedUpAtMs = now, updatedAtMs = now), op)
            } catch (e: Exception) {
                fail("Gagal mencatat pengambilan: ${e.message?.take(80)}")
                return@launch
            }
            // onDone(true) is called only after a successful save, and the UI is notified before
            // sync starts.
            toast("PO ${po.poNo} diambil"); onDone(true); sync.kick()
        }
    }

    /** Hapus PO dari perangkat lalu buang file bukti yang dikembalikan repo. */
    fun discardPo(uuid: String) {
        viewModelScope.launch {
            val paths = try {
                repo.discardPo(uuid)
            } catch (e: Exception) {
                toast("Gagal menghapus PO: ${e.message?.take(80)}", true)
                return@launch
            }
            // Proof files are deleted only after the repo discard succeeds. If it throws, no file
            // is touched.
            paths.forEach { discardProofFile(it) }
            toast("PO dihapus dari perangkat")
        }
    }

    private fun poStoreInfo(): PoStoreInfo {
        val st = session.state.value.store
        // Missing store or store fields become empty strings, so the receipt still builds without
        // a loaded store.
        return PoStoreInfo(st?.name ?: "", st?.address ?: "", st?.phone ?: "", st?.receiptFooter ?: "")
    }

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
}
