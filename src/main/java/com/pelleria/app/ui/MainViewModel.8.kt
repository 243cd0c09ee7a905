package com.pelleria.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.app.Graph
import com.pelleria.app.data.OoListItem
import com.pelleria.app.data.local.OoEntity
import com.pelleria.app.data.local.OoItemEntity
import com.pelleria.app.data.local.OoOpEntity
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.CouponEngine
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.OoMath
import com.pelleria.app.domain.OoStatus
import com.pelleria.app.domain.PoMath
import com.pelleria.app.print.PoReceiptBuilder
import com.pelleria.app.print.PoReceiptItem
import com.pelleria.app.print.RLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val session = Graph.session
    private val repo = Graph.repo
    private val sync = Graph.sync
    private val printer = Graph.printer

    // catalog & lists
    private val catalog: StateFlow<Catalog?> = repo.catalog.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val ooList: StateFlow<List<OoListItem>> = repo.ooList(null).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ── printer ───────────────────────────────────────────────────────────
    fun printPoLines(lines: List<RLine>, qrCode: String) {
        val s = session.state.value
        if (s.printerAddress.isEmpty()) { toast("Pilih printer dulu"); openSheet(Sheet.Printer); return }
        viewModelScope.launch {
            toast("Mencetak…")
            // A blank code prints without an image; the image is built off the main thread.
            val qr = if (qrCode.isBlank()) null else withContext(Dispatchers.Default) { qrImage(qrCode) }
            val data = PoReceiptBuilder.escPos(lines, qr, qrCode)
            // Printer address and keep flag come from the session as read before launching.
            val r = printer.print(s.printerAddress, data, s.printerKeep)
            r.onSuccess { toast("Struk dicetak") }.onFailure { toast(it.message ?: "Gagal mencetak", true) }
        }
    }

    // ── order online ───────────────────────────────────────────────────────
    fun oo(id: Long): Flow<OoEntity> = repo.oo(id)
    fun ooItems(id: Long): Flow<List<OoItemEntity>> = repo.ooItems(id)
    fun ooOps(id: Long): Flow<List<OoOpEntity>> = repo.ooOps(id)

    fun changeOoStatus(o: OoEntity, target: String, onDone: (Boolean) -> Unit = {}, onError: (String) -> Unit = {}) {
        val s = session.state.value
        val user = s.user
        // Every rejection reaches the caller through both onError and onDone(false), besides the
        // toast.
        fun fail(msg: String) { toast(msg, true); onError(msg); onDone(false) }
        when {
            user == null -> return fail("Belum login")
            !s.canOo -> return fail("Akun ini tidak punya izin Order Online.")
            // Final orders cannot change status; any final status other than "completed" is
            // reported as cancelled.
            OoStatus.isFinal(o.status) -> return fail(if (o.status == "completed") "Order sudah selesai." else "Order sudah dibatalkan.")
            !OoStatus.isStatusTarget(target) -> return fail("Status tidak valid.")
            o.status == target -> return fail("Order sudah berstatus ${OoStatus.label(target)}.")
        }
        val now = System.currentTimeMillis()
        val op = OoOpEntity(UUID.randomUUID().toString(), s.storeId, user.id, o.id, "status", target, "", 0.0, 0, null, 0.0,
            now, "PENDING", 0, null, null, null)
        viewModelScope.launch {
            // The order and its pending op are saved in one call; the toast, onDone and sync kick
            // run only after it succeeds.
            try { repo.saveOoChange(o.copy(status = target, updatedAt = now), op) }
            catch (e: Exception) { return@launch fail("Gagal menyimpan: ${e.message?.take(80)}") }
            toast("${o.orderNo}: ${OoStatus.label(target)}")
            onDone(true)
            // Kicked after the local save so the PENDING op can be sent.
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

        val m = method ?: OoMath.methodToApp(o.paymentMethod)
        val uc = PoMath.uniqueFor(m, uniqueCode)
        var couponDisc = 0.0; var couponCode = ""; var couponIdRes = 0L
        if (couponId != null) {
            // A coupon is refused when the order already carries a discount, so only one coupon
            // applies per order.
            if (o.discount > 0) return "Order ini sudah memakai kupon dari toko online."
            // The catalog starts as null until its flow emits, so a coupon cannot be applied
            // before then.
            val cat = catalog.value ?: return "Katalog belum siap, coba lagi."
            val coupon = cat.coupons.firstOrNull { it.id == couponId } ?: return "Kupon tidak ditemukan atau tidak aktif."
            val cartItems = couponItems.map { OoMath.itemToCartLine(it) }
            val res = CouponEngine.validate(coupon, cartItems, o.subtotal, today()) { cat.productLabel(it.productId, it.variantId) }
            if (!res.ok) return res.message
            // Capped at the order total so totalAfter never goes below zero.
            couponDisc = minOf(res.discount, o.total)
            couponIdRes = coupon.id; couponCode = coupon.code
        }
        val totalBefore = o.total
        val totalAfter = totalBefore - couponDisc
        val payTotal = OoMath.payTotal(totalAfter, m, uc)
        // Also applies when the cash method comes from the order rather than from the caller.
        if (m == "cash" && paid < payTotal) return "Uang diterima kurang (butuh Rp ${Fmt.num(payTotal)})"
        if (method != null && PoMath.proofRequired(m) && proofPath == null) return "Upload bukti pembayaran terlebih dahulu"
        val proof = if (method != null && PoMath.proofAllowed(m)) proofPath else null
        // A proof file not kept on the op is discarded here, including when no method was chosen
        // here or the method allows no proof.
        if (proof == null) discardProofFile(proofPath)
        val now = System.currentTimeMillis()
        // The amount typed in counts only for cash chosen here; otherwise the full pay total is taken as paid.
        val op = OoOpEntity(
            UUID.randomUUID().toString(), s.storeId, user.id, o.id, "complete", "", m,
            if (m == "cash" && method != null) paid else payTotal, uc, proof, payTotal, now, "PENDING", 0, null, null, null,
            couponIdRes, couponCode, couponDisc,
        )
        viewModelScope.launch {
            // Items are read before the order is saved so the receipt lists them as they are now.
            val items = repo.ooItemsOnce(o.id)
            try {
                repo.saveOoChange(o.copy(paymentMethod = OoMath.methodToServer(m), discount = o.discount + couponDisc,
                    total = totalAfter, status = "completed", updatedAt = now), op)
            } catch (e: Exception) {
                toast("Gagal menyimpan pembayaran: ${e.message?.take(80)}", true)
                return@launch
            }
            toast("Order ${o.orderNo} selesai")
            // Uses op.paidAmount rather than paid, so the typed amount affects change only for
            // cash chosen here.
            val change = PoMath.change(op.paidAmount, payTotal)
            onDone(
                OoPayDone(o.orderNo, o.customerName, m, o.subtotal, o.discount + couponDisc, uc,
                    payTotal, op.paidAmount, change, now, items.map { PoReceiptItem(it.name, it.variantName, it.qty, it.price) }),
            )
            sync.kick()
        }
        // Null only means validation passed; a failed save is reported by toast and onDone is
        // never called.
        return null
    }

}
