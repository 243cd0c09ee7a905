package com.pelleria.app.sync

import android.content.Context
import com.pelleria.app.data.Repository
import com.pelleria.app.data.SessionStore
import com.pelleria.app.data.local.AppDatabase
import com.pelleria.app.data.local.OutboxEntity
import com.pelleria.app.data.remote.ApiClient
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.data.remote.PushItem
import com.pelleria.app.data.remote.PushTrx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

class SyncManager(
    context: Context,
    private val maxBatch: Int,
    private val maxBatchBytes: Int,
) {
    private val db = AppDatabase.get(context)
    private val api = ApiClient(context)
    private val session = SessionStore(context)
    private val repo = Repository(context)

    private val _state = MutableStateFlow(SyncState())
    private val mutex = Mutex()

    // ---------- Refresh Produk (manual) ----------

    suspend fun refreshCatalog(): ApiResult<Boolean> {
        if (session.token() == null) return ApiResult.Fail(401, "unauthorized", "Belum login")
        // tryLock rejects a second caller with 409 instead of waiting for the running sync.
        if (!mutex.tryLock()) return ApiResult.Fail(409, "busy", "Sinkronisasi sedang berjalan")
        _state.update { it.copy(isSyncing = true) }
        return try {
            val res = pullCatalog(force = true)
            // Only this manual path marks the session as auth-expired on a 401.
            if (res is ApiResult.Fail && res.http == 401) session.setAuthExpired(true)
            res
        } finally {
            _state.update { it.copy(isSyncing = false) }
            // Unlocking in finally releases the mutex even when the pull throws or is cancelled.
            mutex.unlock()
        }
    }

    suspend fun pullCatalog(force: Boolean): ApiResult<Boolean> {
        val known = if (force) null else session.catalogHash()
        return when (val res = api.pull(known)) {
            is ApiResult.Ok -> {
                val data = res.data
                if (!data.changed) {
                    session.touchCatalog(System.currentTimeMillis())
                } else {
                    repo.replaceCatalog(data)
                    // The hash is stored only after replaceCatalog returns. If the replace throws,
                    // the old hash stays.
                    session.setCatalog(data.hash, System.currentTimeMillis())
                }
                // Settings and features are applied whether or not the catalog changed.
                data.settings?.let { session.updateStore(it) }
                data.features?.let { session.setFeatures(it) }
                ApiResult.Ok(data.changed, res.serverTime)
            }
            is ApiResult.Fail -> res
            is ApiResult.Network -> res
        }
    }

    // ---------- Kirim transaksi (outbox) ----------

    /** Ambil batch transaksi pending (dibatasi ukuran). */
    internal suspend fun takeBatch(storeId: Long, userId: Long): List<Pair<OutboxEntity, PushTrx>> {
        val dao = db.outbox()
        val rows = dao.pendingBatch(storeId, userId, maxBatch)
        val batch = ArrayList<Pair<OutboxEntity, PushTrx>>()
        var total = 0
        for (t in rows) {
            val trx = toPush(t)
            // Estimated size is the proof string length, plus 1500, plus 200 per item. With no
            // proof and 3 items that is 1500 + 600 = 2100.
            val size = (trx.proofImage?.length ?: 0) + 1500 + trx.items.size * 200
            // The first row is always taken, even if it alone exceeds maxBatchBytes, so an
            // oversized transaction still goes out in a batch of its own.
            if (batch.isNotEmpty() && total + size > maxBatchBytes) break
            batch.add(t to trx)
            total += size
        }
        return batch
    }

    internal suspend fun toPush(t: OutboxEntity): PushTrx {
        val dao = db.outbox()
        val items = dao.itemsOf(t.uuid).map {
            val bundle = Repository.decodeBundle(it.bundleJson)
            // The bundle flag is true whenever decoding gives a list, even an empty one.
            PushItem(it.productId, it.variantId, it.qty, it.price, bundle != null, bundle ?: emptyList())
        }
        val proof = readProof(t.proofPath)
        return PushTrx(
            uuid = t.uuid,
            invoiceNo = t.invoiceNo,
            createdAt = t.createdAt,
            method = t.method,
            paid = t.paid,
            change = 0.0,
            uniqueCode = t.uniqueCode,
            couponId = t.couponId,
            couponCode = t.couponCode,
            couponDiscount = t.couponDiscount,
            customerName = t.customerName,
            customerPhone = t.customerPhone,
            proofImage = proof,
            items = items,
        )
    }

    private suspend fun readProof(path: String?): String? {
        if (path.isNullOrEmpty()) return null
        return withContext(Dispatchers.IO) { ImageUtil.readProofBlock(path) }
    }
}
