package com.pelleria.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.app.Graph
import com.pelleria.app.data.local.OutboxEntity
import com.pelleria.app.data.local.ReturEntity
import com.pelleria.app.data.local.ReturItemEntity
import com.pelleria.app.data.remote.ApiClient
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.data.remote.ReturStatus
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.RefTotal
import com.pelleria.app.domain.ReturBy
import com.pelleria.app.domain.ReturMath
import com.pelleria.app.domain.ReturPick
import com.pelleria.app.domain.ReturnableResult
import com.pelleria.app.domain.ReturnedQty
import com.pelleria.app.print.OoReceiptBuilder
import com.pelleria.app.print.OoReceiptData
import com.pelleria.app.print.RLine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val session = Graph.session
    private val repo = Graph.repo
    private val sync = Graph.sync
    private val api: ApiClient = Graph.api

    private val _ui = MutableStateFlow(UiState())

    private val online: StateFlow<Boolean>
    val returs: StateFlow<List<ReturEntity>>

    val returTotals: StateFlow<Map<String, RefTotal>>

    /** Baris struk untuk pembayaran [OoPayDone]. */
    fun ooReceiptLines(d: OoPayDone): List<RLine> {
        val si = poStoreInfo()
        val data = OoReceiptData(
            orderNo = d.orderNo,
            cashier = (session.state.value).user?.name.orEmpty(),
            customerName = d.customerName,
            atMs = d.atMs,
            method = d.method,
            items = d.items,
            subtotal = d.subtotal,
            discount = d.discount,
            uniqueCode = d.uniqueCode,
            total = d.total,
            paid = d.paid,
            change = d.change,
        )
        return OoReceiptBuilder.lines(si, data)
    }

    fun salesForRetur(query: String): Flow<List<OutboxEntity>> =
        repo.salesForRetur(session.state.value.storeId, query, System.currentTimeMillis())

    /** Tanya status retur ke server untuk sale SYNCED (maks. 50 nota); null bila offline atau gagal. */
    suspend fun serverReturStatus(sales: List<OutboxEntity>): Map<String, ReturStatus>? {
        // Only SYNCED sales are asked about, under the server invoice number when there is one,
        // deduplicated and capped at 50 per request.
        val invoices = sales
            .filter { it.status == "SYNCED" }
            .map { it.serverInvoice ?: it.invoiceNo }
            .distinct()
            .take(50)
        // Nothing is sent when no sale qualifies or the device is offline; callers get null in
        // both cases.
        if (invoices.isEmpty() || !online.value) return null
        // A timeout yields null from withTimeoutOrNull, which lands in the else branch, as does
        // any non-Ok result.
        return when (val res = withTimeoutOrNull(6_000) { api.returStatus(invoices) }) {
            is ApiResult.Ok -> res.data?.statuses?.associateBy { it.invoiceNo }
            else -> null
        }
    }

    /**
     * Sisa qty yang bisa diretur untuk [sale]. Untuk sale SYNCED saat online, qty yang sudah
     * diretur dan riwayat retur diambil dari server (batas 6 detik).
     */
    suspend fun loadReturnable(sale: OutboxEntity): ReturnableResult {
        var serverReachable = false
        // Stays null unless the server answered. An answer with no status for this invoice gives
        // an empty list instead, so repo.returnable can tell "not asked" from "nothing returned".
        var serverReturned: List<ReturnedQty>? = null
        var historyFromServer: List<ReturBy> = emptyList()
        if (sale.status == "SYNCED" && online.value) {
            val invoiceNo = sale.serverInvoice ?: sale.invoiceNo
            // The 6-second cap keeps a slow server from blocking the screen. On timeout or error
            // the result is built from local data only, with serverReachable false.
            val res = withTimeoutOrNull(6_000) { api.returStatus(listOf(invoiceNo)) }
            if (res is ApiResult.Ok) {
                serverReachable = true
                val st = res.data.statuses.firstOrNull { it.invoiceNo == invoiceNo }
                serverReturned = st?.items?.map {
                    ReturnedQty(
                        productId = it.productId,
                        variantId = it.variantId,
                        returnedQty = it.qty,
                    )
                } ?: emptyList()
                historyFromServer = st?.returs?.map {
                    ReturBy(
                        invoiceNo = it.invoiceNo,
                        total = it.total,
                        by = it.by,
                        at = it.at,
                    )
                } ?: emptyList()
            }
        }
        val local = repo.returnable(sale.uuid, serverReturnedItems = serverReturned)
        return ReturnableResult(
            returnable = local,
            serverReachable = serverReachable,
            historyFromServer = historyFromServer,
        )
    }

    /**
     * Validasi lalu simpan retur di latar belakang.
     * Mengembalikan pesan galat, atau null bila retur diproses.
     */
    fun submitRetur(sale: OutboxEntity, picks: List<ReturPick>, reason: String): String? {
        val s = session.state.value
        val user = s.user ?: return "Belum login"
        if (!s.canRetur) return "Akun ini tidak punya izin retur."

        // Validation runs on all picks, including zero-qty ones, before they are filtered out.
        ReturMath.validate(picks)?.let { return it }

        // Zero-qty picks are dropped, so the refund and the stored items cover only lines actually
        // returned.
        val retPicks = picks.filter { it.qty > 0 }
        val refundTotal = ReturMath.refund(retPicks)

        val now = System.currentTimeMillis()
        val returId = UUID.randomUUID().toString()
        val retur = ReturEntity(
            id = returId,
            storeId = s.storeId,
            userId = user.id,
            userName = user.name,
            localSaleId = sale.uuid,
            saleInvoice = sale.serverInvoice ?: sale.invoiceNo,
            returnNo = "RTR-" + returId.replace("-", "").take(8).uppercase(),
            createdAt = now,
            createdAtServer = Fmt.serverTime(now),
            saleMethod = sale.method,
            totalRefund = refundTotal,
            reason = reason.trim().take(200),
            status = "PENDING",
            0,
            null,
            null,
            null,
            null,
            null,
        )
        val items = retPicks.map {
            ReturItemEntity(
                returId = returId,
                productId = it.line.productId,
                variantId = it.line.variantId,
                productName = it.line.name,
                variantName = it.line.variantName,
                productPrice = it.line.price,
                qty = it.qty,
                toStock = it.toStock && !it.line.isBundle,
            )
        }

        // The save runs after this method has returned null. A null result means the retur was
        // accepted, not that it is stored. A failed save shows a toast, leaves the sheet open and
        // skips the sync.
        viewModelScope.launch {
            try {
                repo.saveRetur(retur, items)
            } catch (e: Exception) {
                toast("Gagal menyimpan retur: ${e.message?.take(80)}", error = true)
                return@launch
            }
            _ui.update { it.copy(sheet = Sheet.None) }
            val method = if (sale.method == "cash") "dari laci kas"
            else "via ${Fmt.methodLabel(sale.method)}"
            toast("Retur dicatat · ${Fmt.rp(refundTotal)} dikembalikan $method")
            // Sync is started only after the retur is saved locally.
            sync.kick()
        }
        return null
    }
}
