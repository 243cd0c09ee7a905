package com.pelleria.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.app.Graph
import com.pelleria.app.data.Repository
import com.pelleria.app.data.SessionStore
import com.pelleria.app.data.local.PoEntity
import com.pelleria.app.data.local.PoItemEntity
import com.pelleria.app.data.local.PoOpEntity
import com.pelleria.app.domain.CartLine
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.CouponEngine
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.PoLine
import com.pelleria.app.domain.PoMath
import com.pelleria.app.domain.PoStatus
import com.pelleria.app.domain.toCartLine
import com.pelleria.app.sync.SyncManager
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel utama — menjembatani repository (dibagi lewat [Graph]), sesi & sinkronisasi.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    val session: SessionStore = Graph.session
    val repo: Repository = Graph.repo
    val sync: SyncManager = Graph.sync

    /**
     * The catalog is collected eagerly so its value is ready when a submit reads it. It stays null
     * until the first emission, and coupon checks then fail with "Katalog belum siap".
     */
    private val catalog: StateFlow<Catalog?> = repo.catalog
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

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
        // The session is read once so every check and the saved records use the same user and
        // store.
        val st = session.state.value
        val user = st.user ?: return "Belum login"
        if (!st.canPo) return "Akun ini tidak punya izin PO."
        // The subtotal is taken before any coupon. The discount is subtracted afterwards to get
        // total.
        val subtotal = lines.sumOf { it.subtotal }

        // Kupon diskon pada PO divalidasi terhadap katalog.
        var discount = 0.0
        var cpCode = ""
        var cpId = 0L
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
        val total = subtotal - discount

        // The upper bound is max(0, total) because coerceIn throws when its minimum exceeds its
        // maximum. A discount larger than the subtotal would make total negative, so the DP would
        // then be forced to 0.
        val dp = dpAmountReq.coerceIn(0.0, max(0.0, total))
        PoMath.createError(lines.isNotEmpty(), total, dp, paid)?.let { return it }
        if (dp > 0) {
            val due = PoMath.dpDue(dp, method, uniqueCode)
            if (paid < due) return "Pembayaran DP kurang (Rp ${Fmt.num(due)})"
            if (PoMath.proofRequired(method) && proofPath == null) return "Upload bukti pembayaran terlebih dahulu"
        }

        val now = System.currentTimeMillis()
        val uuid = UUID.randomUUID().toString()
        // Without a DP, no payment happens at creation. The PO is recorded as "cash" with 0 paid,
        // whatever method was passed.
        val pMethod = if (dp > 0) method else "cash"
        val v = PoMath.create(
            subtotal = subtotal,
            dpAmountReq = dp,
            paid = if (dp > 0) paid else 0.0,
            method = pMethod,
            uniqueCode = uniqueCode,
            discount = discount,
        )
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
        // A proof file is kept only when a DP is taken with a method that allows proof. Otherwise
        // the file is deleted here so it is not left on disk.
        val proof = if (dp > 0 && PoMath.proofAllowed(pMethod)) proofPath else null
        if (proof == null) discardProofFile(proofPath)
        // The create operation reuses the PO uuid as its own id, while pay operations get a fresh
        // uuid.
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
        // Saving runs in the background. The null return only means the save was started. onSaved
        // and sync.kick run only after savePoCreate succeeds, and a failure surfaces only as a
        // toast.
        viewModelScope.launch {
            try {
                repo.savePoCreate(po, items, op)
            } catch (e: Exception) {
                toast("Gagal menyimpan PO: ${e.message?.take(80)}", error = true)
                return@launch
            }
            toast("PO ${po.poNo} dicatat")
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
        val st = session.state.value
        val user = st.user ?: return "Belum login"
        if (!st.canPo) return "Akun ini tidak punya izin PO."
        if (!PoStatus.isOpen(po.status)) return "PO ini sudah selesai atau dibatalkan."
        // Kupon pada pelunasan (opsional): potong sisa tagihan.
        var cpDisc = 0.0
        var cpCode = ""
        var cpId = 0L
        if (couponId != null) {
            // A PO takes at most one coupon. A discount or coupon recorded at creation blocks
            // another one at settlement.
            if (po.discount > 0 || po.couponId > 0) return "PO ini sudah memakai kupon."
            val c = catalog.value ?: return "Katalog belum siap, coba lagi."
            val coupon = c.coupons.find { it.id == couponId } ?: return "Kupon tidak ditemukan atau tidak aktif."
            // Hitung diskon dari item-item PO.
            val cart = couponItems.map {
                // Item ids are prefixed with "po" to form the cart line ids the coupon engine
                // sees.
                CartLine("po${it.id}", it.productId, it.variantId, it.name, it.variantName, "", it.price, it.qty)
            }
            // The coupon is validated against the subtotal of couponItems, not against po.total.
            val subtotal = cart.sumOf { it.price * it.qty }
            val res = CouponEngine.validate(coupon, cart, subtotal, today()) { c.productLabel(it.productId, it.variantId) }
            if (!res.ok) return res.message
            // The coupon cut is capped at the remaining bill so effRemaining never drops below
            // zero. For example, with 50,000 remaining and an 80,000 discount, cpDisc is 50,000
            // and effRemaining is 0.
            cpDisc = min(res.discount, po.remaining)
            cpCode = coupon.code
            cpId = coupon.id
        }
        val effRemaining = po.remaining - cpDisc
        PoMath.payError(effRemaining, method, uniqueCode, paid)?.let { return it }
        if (PoMath.proofRequired(method) && proofPath == null) return "Upload bukti pembayaran terlebih dahulu"

        val now = System.currentTimeMillis()
        val paidUnique = PoMath.uniqueFor(method, uniqueCode)
        val cashDue = PoMath.payDue(effRemaining, method, paidUnique)

        // paidTotal excludes the unique code. Paying 100,123 with a unique code of 123 adds
        // 100,000.
        val updated = po.copy(
            status = "completed",
            remaining = 0.0,
            total = po.total - cpDisc,
            lastPayMethod = method,
            updatedAt = now,
            paidTotal = po.paidTotal + (paid - paidUnique),
            discount = po.discount + cpDisc,
            couponCode = if (cpId > 0) cpCode else po.couponCode,
            couponId = if (cpId > 0) cpId else po.couponId,
        )
        // An unused proof file is deleted rather than attached to the operation.
        val proof = if (PoMath.proofAllowed(method)) proofPath else null
        if (proof == null) discardProofFile(proofPath)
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
        // Same pattern as creation: the callback and sync run only after savePoChange succeeds.
        viewModelScope.launch {
            try {
                repo.savePoChange(updated, op)
            } catch (e: Exception) {
                toast("Gagal menyimpan pelunasan: ${e.message?.take(80)}", error = true)
                return@launch
            }
            toast("PO ${po.poNo} dilunasi")
            onSaved(PoPayDone(po.poNo, cashDue, paid, PoMath.change(paid, cashDue), po.invoiceNo, cpDisc, cpCode))
            sync.kick()
        }
        return null
    }

}
