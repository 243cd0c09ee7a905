/*
 * Finishes a checkout. When a kas exists and the app is online, it asks the server about that kas
 * within 2.5 seconds. If KasGuard says the kas was closed elsewhere, it closes the kas locally and
 * refuses the sale. Otherwise it builds an outbox transaction and its item rows from the UiState,
 * saves them through repo, resets checkout to the receipt step and kicks the sync. The transaction
 * and every item share one random UUID. paying is reset to false on the refusal, save-failure and
 * success paths.
 */
package com.pelleria.app.ui

import com.pelleria.app.data.Repository
import com.pelleria.app.data.local.KasSessionEntity
import com.pelleria.app.data.local.OutboxEntity
import com.pelleria.app.data.local.OutboxItemEntity
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.KasDuplicates
import com.pelleria.app.domain.KasGuard
import com.pelleria.app.domain.PaymentRules
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID

/**
 * Re-check kas ke server sebelum bayar. Kas yang sudah ditutup di perangkat lain
 * (verdict [KasGuard.Verdict.CLOSED_ELSEWHERE]) ditutup juga secara lokal lalu penjualan
 * ditolak; selain itu transaksi disimpan ke outbox.
 */
internal suspend fun MainViewModel.payBody(kas: KasSessionEntity?, s: UiState) {
    // Re-check ground-truth: kas barusan bisa ditutup di perangkat lain. Kalau server
    // bilang closed, tutup kas lokal lalu tolak penjualan.
    if (kas != null && online.value) {
        // A timeout or any non-Ok result leaves cur null, so req and its status are null too.
        val cur = withTimeoutOrNull(2500L) { PayKasRequest(this@payBody, kas)() }
            as? ApiResult.Ok
        val req = cur?.data?.requested
        if (KasGuard.canSell(true, req?.status) == KasGuard.Verdict.CLOSED_ELSEWHERE) {
            // Uses the server's close time when it is present; otherwise uses the current device
            // time.
            val closedAtMs = req?.closedAt?.let { Fmt.parseServerTime(it) } ?: System.currentTimeMillis()
            try {
                // When the server sends no closing balance, the kas opening balance is used. Any
                // exception is swallowed, so the sale is still refused.
                repo.closeKas(
                    kas.uuid,
                    req?.closingBalance ?: kas.openingBalance, req?.closingNotes.orEmpty(),
                    closedAtMs,
                    markDirty = false,
                    closedBy = KasDuplicates.followerLabel(req?.closingNotes),
                    freezeSummary = false,
                )
            } catch (e: Exception) { /* gagal menutup lokal tetap menolak penjualan */ }
            _ui.update { it.copy(paying = false) }
            toast("Toko sudah ditutup di perangkat lain. Buka kas lagi untuk berjualan.", error = true); return
        }
    }
    val st = session.state.value
    val ts = System.currentTimeMillis()
    val tot = s.totals()
    // Only cash uses the typed amount, and unparsable text counts as 0. Other methods count as
    // paid in full: a total of 50000 gives paid 50000 and change 0.
    val tendered = if (s.method == "cash") s.paidText.toDoubleOrNull() ?: 0.0 else tot.total
    val uuid = UUID.randomUUID().toString()

    // Change never goes below zero: cash 40000 against a total of 50000 stores change 0. A proof
    // path is kept only for methods PaymentRules allows, and the row starts with status "PENDING".
    val txn = OutboxEntity(
        uuid = uuid,
        storeId = st.storeId,
        userId = st.user?.id ?: 0L,
        cashier = st.user?.name.orEmpty(),
        invoiceNo = session.nextInvoiceNo(ts),
        createdAtMs = ts,
        createdAt = Fmt.serverTime(ts),
        method = s.method,
        subtotal = tot.subtotal,
        couponId = s.coupon?.id ?: 0L,
        couponCode = s.coupon?.code.orEmpty(),
        couponDiscount = tot.couponDiscount,
        uniqueCode = tot.unique,
        total = tot.total,
        paid = tendered,
        change = maxOf(0.0, tendered - tot.total),
        proofPath = if (PaymentRules.proofAllowed(s.method)) s.proofPath else null,
        "PENDING", 0, null, null, null, null, null,
        customerName = s.custName,
        customerPhone = s.custPhone,
    )
    // Each cart line becomes one item row, linked to the transaction by uuid.
    val items = s.cart.map { l ->
        OutboxItemEntity(
            id = 0L,
            trxUuid = uuid, productId = l.productId, variantId = l.variantId,
            name = l.name, variantName = l.variantName, emoji = l.emoji,
            price = l.price, qty = l.qty, bundleJson = Repository.encodeBundle(l.bundle),
        )
    }

    try {
        repo.saveTransaction(txn, items)
    } catch (e: Exception) {
        // On failure the cart and inputs stay as they were, and the error text is cut to 80
        // characters.
        _ui.update { it.copy(paying = false) }; toast("Gagal menyimpan transaksi: ${e.message?.take(80)}", error = true); return
    }

    // Runs only after a successful save. It clears the cart, coupon, customer and payment fields,
    // moves to step 4 and keeps the saved rows for the receipt.
    _ui.update {
        it.copy(
            step = 4,
            cart = emptyList(),
            coupon = null,
            couponMsg = null,
            custName = "",
            custPhone = "",
            showCoupons = false,
            paidText = "",
            proofPath = null,
            paying = false,
            lastReceipt = ReceiptData(txn, items),
        )
    }
    // Nudges the sync once the transaction is stored locally.
    sync.kick()
}
