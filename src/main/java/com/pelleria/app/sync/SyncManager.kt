/*
 * Moves data recorded on the device to the server and pulls server data back, one cycle at a time.
 * A cycle (syncAll) first pings the server and records the clock skew. It then drains the sales
 * outbox in size-bounded batches, followed by the queues for returns, PO operations, online-order
 * operations, stock counts (opname) and cash sessions. Next it refreshes the cash, PO and order
 * lists and the catalog, and on full success purges old synced rows. Every push loop matches
 * server results to rows by client uuid and marks each row synced, review or retry; it stops when
 * a batch makes no progress. One Mutex keeps syncAll and refreshCatalog from overlapping, and a
 * StateFlow reports the syncing flag, reachability, skew, last error and cash notices.
 */
package com.pelleria.app.sync

import androidx.room.withTransaction
import com.pelleria.app.data.Repository
import com.pelleria.app.data.SessionStore
import com.pelleria.app.data.local.AppDatabase
import com.pelleria.app.data.local.KasSessionEntity
import com.pelleria.app.data.local.OoOpEntity
import com.pelleria.app.data.local.OpnameEntity
import com.pelleria.app.data.local.OpnameItemEntity
import com.pelleria.app.data.local.OutboxEntity
import com.pelleria.app.data.local.OutboxItemEntity
import com.pelleria.app.data.local.PoEntity
import com.pelleria.app.data.local.PoOpEntity
import com.pelleria.app.data.local.ProductEntity
import com.pelleria.app.data.local.ReturEntity
import com.pelleria.app.data.local.ReturItemEntity
import com.pelleria.app.data.remote.ApiClient
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.data.remote.KasEntryPush
import com.pelleria.app.data.remote.KasExtSnapshot
import com.pelleria.app.data.remote.KasSessionPush
import com.pelleria.app.data.remote.OoOpPush
import com.pelleria.app.data.remote.OoResult
import com.pelleria.app.data.remote.OpnameItemPush
import com.pelleria.app.data.remote.OpnamePush
import com.pelleria.app.data.remote.OpnameResult
import com.pelleria.app.data.remote.PoItemPush
import com.pelleria.app.data.remote.PoOpPush
import com.pelleria.app.data.remote.PoResult
import com.pelleria.app.data.remote.PushItem
import com.pelleria.app.data.remote.PushResult
import com.pelleria.app.data.remote.PushTrx
import com.pelleria.app.data.remote.ReturItemPush
import com.pelleria.app.data.remote.ReturPush
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.KasAction
import com.pelleria.app.domain.KasDuplicates
import com.pelleria.app.domain.KasSync
import com.pelleria.app.domain.PoMath
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Row cap for each opname push request, passed to pendingBatch in pushOpnames. Unlike the outbox,
 * PO and order queues, opname batches are not also trimmed by a byte estimate.
 */
private const val MAX_OPNAME_BATCH = 10

/**
 * Stok level produk hanya dipegang produk biasa: stok bundle dihitung dari isi paketnya dan stok
 * produk bervarian dipegang tiap varian.
 */
private val ProductEntity.trackStock: Boolean get() = !isBundle && !hasVariants

/**
 * Pompa masuk + keluar antara database lokal dan server.
 */
/**
 * Orkestrator sinkronisasi: mendorong data lokal ke server dan mencatat
 * jawaban server per item.
 */
class SyncManager(
    private val db: AppDatabase,
    private val api: ApiClient,
    private val session: SessionStore,
    private val repo: Repository,
    private val scope: CoroutineScope,
) {
    /**
     * Every step writes through update with copy, so a later step that sets lastError keeps fields
     * set earlier in the cycle, such as clockSkewMs.
     */
    private val _state = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = _state.asStateFlow()

    /**
     * Held for a whole syncAll or refreshCatalog run. Both callers use tryLock, so a second caller
     * returns at once instead of queueing behind the running cycle.
     */
    private val mutex = Mutex()
    /**
     * Row cap for each outbox query. The byte budget below can end a batch before this many rows
     * are taken.
     */
    private val maxBatch = 50
    /**
     * Character budget for one request, compared against rough per-row estimates in the outbox, PO
     * and order batching. Each check runs only once a batch is non-empty, so a single row larger
     * than this budget is still sent, alone.
     */
    private val maxBatchBytes = 3_000_000

    /** Fire-and-forget sync. Results surface via [state]. */
    fun kick() {
        // The SyncOutcome is discarded, so callers see results only through state. If a cycle is
        // already running, this launch ends at once with NOTHING.
        scope.launch { syncAll() }
    }

    /**
     * Run a full sync cycle: push the outbox in batches, push the other queues,
     * then refresh the local lists and the catalog. The mutex prevents
     * overlapping runs.
     */
    suspend fun syncAll(forceCatalog: Boolean = false): SyncOutcome {
        // Returns before tryLock, so neither the mutex nor the state is touched when nobody is
        // logged in.
        if (session.token() == null) return SyncOutcome.NOTHING
        // This return sits outside the try on purpose: otherwise the finally block would unlock a
        // mutex that belongs to the cycle already running.
        if (!mutex.tryLock()) return SyncOutcome.NOTHING // already running
        // The finally block clears this flag on every exit, including the early returns below and
        // any thrown exception.
        _state.update { it.copy(syncing = true) }
        try {
            // 1. Reachability + server clock offset.
            when (val ping = api.ping()) {
                is ApiResult.Ok -> {
                    // Skew is device time minus server time. For example, a device reading
                    // 10:00:05 against a server reading 10:00:00 gives 5000 ms. If the server time
                    // cannot be parsed, the skew is set to null.
                    val serverMs = Fmt.parseServerTime(ping.serverTime)
                    _state.update {
                        it.copy(
                            serverReachable = true,
                            clockSkewMs = serverMs?.let { ms -> System.currentTimeMillis() - ms },
                        )
                    }
                }
                is ApiResult.Network -> return fail("Server tidak terjangkau", false, SyncOutcome.RETRY)
                is ApiResult.Fail -> return failApi(ping)
            }
            // Store and user are read once, so every queue in this cycle works on the same scope.
            // With no user, userId is 0, and every push step after the outbox returns null without
            // sending.
            val storeId = session.state.value.storeId
            val userId = session.state.value.user?.id ?: 0L

            // 2. Push the outbox in FIFO batches.
            var anySynced = false
            // Each pass queries the pending rows again. Rows marked synced or review drop out of
            // that query, so the next batch starts after them.
            while (true) {
                val items = takeBatch(storeId, userId)
                if (items.isEmpty()) break
                // Only the payloads are sent; the entity half of each pair is kept so results can
                // be matched to rows.
                val trx = items.map { it.second }
                when (val push = api.push(trx)) {
                    is ApiResult.Ok -> {
                        // applied counts synced, duplicate and rejected answers. Rows that only
                        // got a retry bump do not count.
                        val applied = handleResults(items, push.data.results)
                        anySynced = anySynced || applied > 0
                        // server returned no progress — stop to avoid spinning
                        if (applied == 0) {
                            // Ending here skips the other queues, the refreshes and the catalog
                            // pull until the next cycle.
                            return fail(
                                "Server belum bisa memproses antrean, akan dicoba lagi",
                                true,
                                SyncOutcome.RETRY,
                            )
                        }
                    }
                    is ApiResult.Network -> return fail("Koneksi terputus saat mengirim", false, SyncOutcome.RETRY)
                    is ApiResult.Fail -> {
                        // Auth failures leave the batch untouched and go through failApi, which
                        // marks the session expired on 401.
                        if (push.http == 401 || push.http == 403) return failApi(push)
                        // Any other HTTP error charges one retry to every row in the batch and
                        // stores the first 200 characters of the message.
                        items.forEach { db.outbox().bumpRetry(it.first.uuid, push.message.take(200)) }
                        return fail(push.message, true, SyncOutcome.RETRY)
                    }
                }
            }
            // Advanced only when at least one outbox row was applied. A successful catalog pull at
            // the end sets it again.
            if (anySynced) session.setLastSync(System.currentTimeMillis())

            // 3. Push the other queues; the first one that reports an outcome ends the run.
            pushReturs(storeId, userId)?.let { return it }
            pushPoOps(storeId, userId)?.let { return it }
            pushOoOps(storeId, userId)?.let { return it }
            pushOpnames(storeId, userId)?.let { return it }
            pushKas(storeId, userId)?.let { return it }

            // 4. Refresh local lists, then the catalog.
            syncKasCurrent(storeId)
            // Non-Ok results in these refreshes are dropped and do not change the outcome. Of the
            // five, only refreshPoList and refreshOoList also swallow exceptions.
            refreshKasReport(storeId)
            refreshKasExternal(storeId, userId)
            refreshPoList(storeId)
            refreshOoList(storeId)
            // The catalog pull alone decides the final outcome once every queue has been drained.
            return when (val cat = pullCatalog(forceCatalog)) {
                is ApiResult.Ok -> {
                    // Old rows are purged only after a cycle in which every step succeeded.
                    purgeOld()
                    session.setLastSync(System.currentTimeMillis())
                    _state.update { it.copy(syncing = false, lastError = null) }
                    // OK requires applied outbox rows in this run. A cycle that pushed only other
                    // queues ends as NOTHING.
                    if (anySynced) SyncOutcome.OK else SyncOutcome.NOTHING
                }
                // Sales are already sent; the catalog can wait for the next cycle.
                is ApiResult.Network -> fail(
                    "Antrean terkirim, katalog belum diperbarui (koneksi putus)",
                    false,
                    SyncOutcome.RETRY,
                )
                is ApiResult.Fail -> failApi(cat)
            }
        } finally {
            _state.update { it.copy(syncing = false) }
            mutex.unlock()
        }
    }

    // ---------- Refresh Produk (manual) ----------

    suspend fun refreshCatalog(): ApiResult<Boolean> {
        // Failures here are built locally: 401 when not logged in, 409 when a cycle holds the
        // mutex. Neither writes lastError.
        if (session.token() == null) return ApiResult.Fail(401, "unauthorized", "Belum login")
        if (!mutex.tryLock()) return ApiResult.Fail(409, "busy", "Sinkronisasi sedang berjalan")
        _state.update { it.copy(syncing = true) }
        return try {
            val res = pullCatalog(force = true)
            // Only 401 marks the session expired; other failures are returned unchanged and,
            // unlike in syncAll, are not written to lastError.
            if (res is ApiResult.Fail && res.http == 401) session.setAuthExpired(true)
            res
        } finally {
            _state.update { it.copy(syncing = false) }
            mutex.unlock()
        }
    }

    /**
     * Asks the server for the catalog relative to the stored hash and applies the reply. Ok
     * carries true only when the catalog was replaced.
     */
    suspend fun pullCatalog(force: Boolean): ApiResult<Boolean> {
        // A null hash makes the request unconditional, so a forced pull always receives the full
        // catalog.
        val known = if (force) null else session.catalogHash()
        return when (val res = api.pull(known)) {
            is ApiResult.Ok -> {
                val data = res.data
                if (!data.changed) {
                    // When nothing changed, only the check time is recorded and the stored hash
                    // stays as it was.
                    session.touchCatalog(System.currentTimeMillis())
                } else {
                    // The new hash is saved only after replaceCatalog returns. If the replace
                    // throws, the old hash remains and the next pull receives the catalog again.
                    repo.replaceCatalog(data)
                    session.setCatalog(data.hash, System.currentTimeMillis())
                }
                // Store settings and features are applied whether or not the catalog itself
                // changed.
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
        // Rows come back in the order pendingBatch returns them, up to maxBatch; the loop below
        // may keep only a prefix.
        val rows = dao.pendingBatch(storeId, userId, maxBatch)
        val batch = ArrayList<Pair<OutboxEntity, PushTrx>>()
        var total = 0
        for (t in rows) {
            val trx = toPush(t)
            // Estimate is the proof string length, plus 1500, plus 200 per item. Three rows, each
            // with a 1,000,000-character proof and 3 items, cost 1,002,100 each; two fit
            // (2,004,200), and the third would reach 3,006,300, which exceeds 3,000,000.
            val size = (trx.proofImage?.length ?: 0) + 1500 + trx.items.size * 200
            // break rather than continue keeps the batch a prefix of the queue, so a smaller later
            // row is never sent ahead of an earlier one.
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
            // The bundle flag is true exactly when bundleJson decodes to a non-null list;
            // otherwise an empty list is sent.
            PushItem(it.productId, it.variantId, it.qty, it.price, bundle != null, bundle ?: emptyList())
        }
        // The proof image is read from its file on the IO dispatcher each time a payload is built.
        val proof = readProof(t.proofPath)
        return PushTrx(
            clientUuid = t.uuid,
            invoiceNo = t.invoiceNo,
            createdAt = t.createdAt,
            method = t.method,
            paid = t.paid,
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
        // A null or empty path means the transaction has no proof image.
        if (path.isNullOrEmpty()) return null
        return withContext(Dispatchers.IO) { ImageUtil.readProofBlock(path) }
    }

    /** Tandai transaksi as synced + kurangi stok lokal sesuai item terjual. */
    suspend fun handleResults(batch: List<Pair<OutboxEntity, PushTrx>>, results: List<PushResult>): Int {
        // Results are keyed by client uuid. If the server repeats a uuid, associateBy keeps the
        // last entry.
        val byUuid = results.associateBy { it.clientUuid }
        var applied = 0
        for ((outbox, _) in batch) {
            // A row with no answer gets a retry bump and is not counted, so a reply that answers
            // nobody yields 0.
            val res = byUuid[outbox.uuid] ?: run {
                db.outbox().bumpRetry(outbox.uuid, "Tidak ada jawaban untuk transaksi ini")
                continue
            }
            when (res.status) {
                "synced", "duplicate" -> {
                    if (res.status == "synced") {
                        // Local stock is decremented only on synced. A duplicate answer is marked
                        // synced without decrementing, so a resend the server already held is not
                        // deducted again by this path.
                        applyLocalDecrement(db.outbox().itemsOf(outbox.uuid))
                    }
                    db.outbox().markSynced(
                        outbox.uuid,
                        res.invoiceNo,
                        res.trxId,
                        warn = if (res.status == "synced") res.warnings.joinToString("; ").ifEmpty { null } else null,
                        now = System.currentTimeMillis()
                    )
                    applied++
                }
                "rejected" -> {
                    // Rejection stores "code: message" cut to 300 characters, and counts toward
                    // applied just as a synced row does.
                    db.outbox().markReview(
                        outbox.uuid,
                        "${res.code}: ${res.message}".take(300)
                    )
                    applied++
                }
                else -> {
                    // Any other status is treated as temporary, with a fallback message when the
                    // server's message is blank.
                    db.outbox().bumpRetry(
                        outbox.uuid,
                        (res.message.ifBlank { "Gagal sementara di server" }).take(200)
                    )
                }
            }
        }
        return applied
    }

    private suspend fun applyLocalDecrement(items: List<OutboxItemEntity>) {
        // All decrements for one sale run in a single transaction, so a failure leaves none of
        // them applied.
        db.withTransaction {
            for (it in items) {
                val prod = if (it.productId != null) db.catalog().getById(it.productId.toLong()) else null
                // Falls back to getByNameCi with the item name when productId is null or no
                // product has that id.
                val p = if (prod != null) prod else db.catalog().getByNameCi(it.name)
                // Only products whose trackStock is true are changed. Bundle and variant-bearing
                // products are skipped, and variant stock is not touched here.
                if (p?.trackStock == true) {
                    // Clamped at zero: stock 2 minus qty 5 gives 0, not -3.
                    val n = max(0.0, (p.stock - it.qty))
                    db.catalog().setProductStock(p.id, n)
                }
            }
        }
    }

    // Sends pending purchase-order operations in batches and records the server's answer for each.
    suspend fun pushPoOps(
        storeId: Long,
        userId: Long,
    ): SyncOutcome? {
        // Without a user the PO queue is not sent; its ops stay pending.
        if (userId == 0L) return null
        while (true) {
            // Up to 30 ops are read per query.
            val pending = db.po().pendingOps(storeId, userId, 30)
            if (pending.isEmpty()) return null
            val batch = mutableListOf<Pair<PoOpEntity, PoOpPush>>()
            var bytes = 0
            for (op in pending) {
                // A follow-up op (pay, pickup, cancel) on an app-created PO is sent to review when
                // that PO's create op is already in REVIEW.
                if (op.kind != "create" && PoMath.isAppUuid(op.poUuid)) {
                    val create = db.po().createOpOf(op.poUuid)
                    if (create?.status == "REVIEW") {
                        db.po().markReview(op.uuid, "PO asalnya ditolak server")
                        continue
                    }
                }
                val push = toPoPush(op)
                if (push == null) {
                    // toPoPush returns null when the PO row is missing or the op kind is unknown;
                    // such ops go to review rather than being sent.
                    db.po().markReview(op.uuid, "Data PO tidak ditemukan di perangkat")
                    continue
                }
                // Rough estimate of the payload size this operation adds to the request
                val est = 1500 + (push.proofImage?.length ?: 0) + (push.items?.size ?: 0) * 200
                // Same prefix rule as the outbox: the first op is always added, and batching stops
                // at the first op that would exceed the budget.
                if (batch.isNotEmpty() && bytes + est > maxBatchBytes) break
                batch += op to push
                bytes += est
            }
            // When every op in this page went to review, nothing is sent and the loop queries the
            // queue again.
            if (batch.isEmpty()) continue
            when (val r = api.pushPo(batch.map { it.second })) {
                is ApiResult.Network -> return fail("Koneksi terputus saat mengirim PO", false, SyncOutcome.RETRY)
                is ApiResult.Fail -> {
                    // Auth failures end the cycle. Other failures bump every op and set lastError,
                    // then return null, so later queues still run. This differs from the outbox
                    // and opname queues, which end the cycle on such errors.
                    if (r.http == 401 || r.http == 403) return failApi(r)
                    batch.forEach { db.po().bumpRetry(it.first.uuid, r.message.take(200)) }
                    val msg = r.message
                    _state.update { it.copy(lastError = msg) }
                    return null
                }
                is ApiResult.Ok -> {
                    val results = r.data.results.associateBy { it.clientUuid }
                    var advanced = 0
                    for ((op, _) in batch) {
                        val res = results[op.uuid]
                        if (res == null) {
                            db.po().bumpRetry(op.uuid, "Tidak ada jawaban untuk operasi PO ini")
                            continue
                        }
                        when (res.status) {
                            "duplicate", "synced" -> {
                                // Both synced and duplicate store the invoice and warnings and run
                                // applyPoRef. Here, unlike in the outbox, a duplicate also updates
                                // local PO references.
                                db.po().markSynced(
                                    op.uuid, res.invoiceNo,
                                    res.warnings.joinToString("; ").ifEmpty { null },
                                    System.currentTimeMillis(),
                                )
                                applyPoRef(op, res)
                                advanced++
                            }
                            "rejected" -> {
                                db.po().markReview(op.uuid, "${res.code}: ${res.message}".take(300))
                                advanced++
                            }
                            else -> db.po().bumpRetry(op.uuid, res.message.ifBlank { "Gagal sementara di server" }.take(200))
                        }
                    }
                    // Stop when nothing in this batch moved forward; otherwise fetch the next batch
                    if (advanced == 0) return null
                }
            }
        }
    }

    /**
     * The local uuid is sent only when PoMath.isAppUuid accepts it; otherwise the server must
     * locate the PO by poId alone.
     */
    private fun poRefUuid(po: PoEntity): String? =
        po.uuid.takeIf { PoMath.isAppUuid(it) }

    private suspend fun toPoPush(op: PoOpEntity): PoOpPush? {
        // Without the PO row no payload can be built; the caller sends the op to review.
        val po = db.po().get(op.poUuid) ?: return null
        val ts = Fmt.serverTime(op.createdAtMs)
        // create sends the whole PO with its items, the op's DP amount and any coupon, turning
        // blank, empty or zero optional values into null. pay, pickup and cancel reference the PO
        // by poRefUuid and by poId, taking op.serverPoId before po.serverId. pay and pickup also
        // carry a proof image. Any other kind yields null.
        return when (op.kind) {
            "create" -> {
                val slip = readProof(op.proofPath)
                val items = db.po().itemsOf(po.uuid).map {
                    PoItemPush(
                        productId = it.productId,
                        variantId = it.variantId,
                        qty = it.qty,
                        price = it.price,
                    )
                }
                PoOpPush(
                    op = "create", clientUuid = op.uuid, createdAt = ts,
                    poNo = po.poNo,
                    invoiceNo = po.invoiceNo.takeIf { it.isNotBlank() },
                    customerName = po.customerName,
                    customerPhone = po.customerPhone,
                    pickupDate = po.pickupDate.takeIf { it.isNotEmpty() },
                    notes = po.notes,
                    dpAmount = op.amount,
                    paid = op.paid,
                    method = op.method,
                    items = items,
                    uniqueCode = op.uniqueCode,
                    proofImage = slip,
                    couponId = po.couponId.takeIf { it > 0 },
                    couponCode = po.couponCode.takeIf { it.isNotBlank() },
                    couponDiscount = po.discount.takeIf { it > 0 },
                )
            }
            // Payments use their own method/amount fields, separate from the create fields.
            "pay" -> PoOpPush(
                op = "pay", clientUuid = op.uuid, createdAt = ts,
                poUuid = poRefUuid(po),
                poId = op.serverPoId ?: po.serverId,
                method = op.method,
                paid = op.paid,
                uniqueCode = op.uniqueCode,
                proofImage = readProof(op.proofPath),
                couponId = op.couponId.takeIf { it > 0 },
                couponCode = op.couponCode.takeIf { it.isNotBlank() },
                couponDiscount = op.couponDiscount.takeIf { it > 0 },
            )
            "pickup" -> PoOpPush(
                op = "pickup", clientUuid = op.uuid, createdAt = ts,
                poUuid = poRefUuid(po),
                poId = op.serverPoId ?: po.serverId,
                proofImage = readProof(op.proofPath),
            )
            "cancel" -> PoOpPush(
                op = "cancel", clientUuid = op.uuid, createdAt = ts,
                poUuid = poRefUuid(po),
                poId = op.serverPoId ?: po.serverId,
            )
            else -> null
        }
    }

    /** Apply the server's PO reference from a synced op: store the server-assigned invoice
     *  and save the server_id / generated po_no. After a synced pickup, deduct stock once
     *  if it has not been deducted yet. */
    private suspend fun applyPoRef(op: PoOpEntity, r: PoResult) {
        // Without a server PO id nothing is applied, including any pickup stock deduction.
        val poId = r.poId ?: return
        val st = r.poNo
        // A blank invoice is ignored. A create op uses forceInvoice, and every other kind uses
        // setInvoice.
        r.invoiceNo?.takeIf { it.isNotBlank() }?.let {
            if (op.kind == "create") db.po().forceInvoice(op.poUuid, it)
            else db.po().setInvoice(op.poUuid, it)
        }
        // A create that got a po_no stores both id and number. Every other case stores only the
        // server id.
        if (op.kind == "create" && !st.isNullOrBlank()) db.po().setServerRef(op.poUuid, poId, st)
        else db.po().setServerId(op.poUuid, poId)
        // Stock is deducted only for a synced pickup that lacks the already_picked_up warning;
        // duplicate pickups never deduct.
        if (op.kind == "pickup" && r.status == "synced" && "already_picked_up" !in r.warnings) {
            val po = db.po().get(op.poUuid)
            // The flag is checked here and again inside deductPoStock, which re-reads the PO
            // within the transaction.
            if (po != null && !po.stockDeducted) db.withTransaction { deductPoStock(op) }
        }
    }

    /** Potong stok lokal sebanyak item PO yang diambil, lalu tandai PO sudah dipotong stoknya.
     *  Dipanggil di dalam transaksi. */
    private suspend fun deductPoStock(op: PoOpEntity) {
        // Re-read inside the transaction so a PO already deducted is never deducted twice.
        val po = db.po().get(op.poUuid) ?: return
        if (po.stockDeducted) return
        for (it in db.po().itemsOf(po.uuid)) {
            // A variant line decrements the variant, and any other line decrements the product,
            // each by qty converted to Double.
            if (it.variantId != null) db.catalog().decVariant(it.variantId, it.qty.toDouble())
            else db.catalog().decProduct(it.productId, it.qty.toDouble())
        }
        // The flag is written in the same transaction as the decrements, so stock and flag change
        // together.
        db.po().update(po.copy(stockDeducted = true))
    }

    /** Pulls changed PO rows and customers from the server and applies them locally,
     *  only when PO access is allowed for the session. */
    private suspend fun refreshPoList(storeId: Long) {
        // Skipped entirely when the session does not allow PO access.
        if (!session.state.value.canPo) return
        // Cancellation is rethrown so the coroutine still stops. Every other exception is
        // swallowed and the local PO list is kept as it is.
        try {
            val result = api.pullPo(session.poHash())
            if (result is ApiResult.Ok && result.data.changed) {
                val applied = repo.applyPoPull(storeId, result.data.pos, result.data.customers)
                // If the apply is refused, the stored hash is cleared, so the next pull asks for
                // the full list.
                session.setPoHash(if (applied) result.data.hash else null)
            }
        } catch (e: CancellationException) { throw e } catch (_: Exception) { /* best-effort */ }
    }

    /**
     * Sends pending online-order status and completion ops in byte-bounded batches. A synced
     * completion then counts its coupon usage locally.
     */
    private suspend fun pushOoOps(storeId: Long, userId: Long): SyncOutcome? {
        // Tanpa user_id (user_id=0) op tidak dikirim ke backend — biarkan tetap pending.
        if (userId == 0L) return null
        while (true) {
            val pending = db.oo().pendingOps(storeId, userId, 30)   // maksimum 30 op
            if (pending.isEmpty()) return null                  // tidak ada antrean
            // Susun batch dengan batas ukuran byte.
            var batch = ArrayList<Pair<OoOpEntity, OoOpPush>>()
            var bytes = 0
            // The first pending op is always added, so the batch sent below is never empty.
            for (o in pending) {
                // For complete ops this reads the proof file, so its size counts toward the
                // estimate.
                val pish = toOoPush(o)
                // Estimate is 1200 plus the proof length; the number of items is not counted here.
                val est = 1200 + (pish.proofImage?.length ?: 0)
                if (batch.isNotEmpty() && bytes + est > maxBatchBytes) break
                batch.add(o to pish)
                bytes += est
            }
            when (val r = api.pushOo(batch.map { it.second })) {
                is ApiResult.Network -> return fail("Koneksi terputus saat mengirim Order Online", false, SyncOutcome.RETRY)
                is ApiResult.Fail -> if (r.http == 401 || r.http == 403) return failApi(r)
                    else {   // error HTTP sementara: catat & tandai state, biarkan retry
                        // Each op in the batch gets a retry bump and lastError is set. Returning
                        // null lets later queues run.
                        for ((o, _) in batch) db.oo().bumpRetry(o.uuid, r.message.take(200))
                        _state.update { it.copy(lastError = r.message) }
                        return null
                    }
                is ApiResult.Ok -> {
                    val byUuid = r.data.results.associateBy { it.clientUuid }
                    var processed = 0
                    for ((o, _) in batch) {
                        val res = byUuid[o.uuid]
                        if (res == null) { db.oo().bumpRetry(o.uuid, "Tidak ada jawaban untuk operasi ini"); continue }
                        when (res.status) {
                            "synced", "duplicate" -> {
                                // Both synced and duplicate call applyOoResult, which acts only on
                                // synced complete ops.
                                db.oo().markSynced(o.uuid, res.invoiceNo, System.currentTimeMillis())
                                applyOoResult(o, res); processed++
                            }
                            "rejected" -> { db.oo().markReview(o.uuid, "${res.code}: ${res.message}".take(300)); processed++ }
                            else -> db.oo().bumpRetry(o.uuid, res.message.ifBlank { "Gagal sementara di server" }.take(200))
                        }
                    }
                    if (processed == 0) return null   // tidak ada yang berkembang → hindari loop tanpa akhir
                }
            }
            // ulang jika masih ada antrean
        }
    }

    private suspend fun toOoPush(op: OoOpEntity): OoOpPush {
        val ts = Fmt.serverTime(op.createdAtMs)
        // Every kind other than complete is sent as a "status" op with the op's target, with no
        // payment fields.
        if (op.kind != "complete") {
            return OoOpPush("status", op.uuid, op.orderId, ts, op.target)
        }
        // Blank method and coupon code, zero coupon id and zero discount are sent as null.
        return OoOpPush(
            op = "complete", clientUuid = op.uuid, orderId = op.orderId, createdAt = ts,
            method = op.method.ifBlank { null }, paid = op.paid, uniqueCode = op.uniqueCode,
            proofImage = readProof(op.proofPath),
            couponId = op.couponId.takeIf { it > 0 },
            couponCode = op.couponCode.ifBlank { null },
            couponDiscount = op.couponDiscount.takeIf { it > 0.0 },
        )
    }

    // Terapkan hasil sync op "complete" yang berstatus synced ke data lokal dalam satu transaksi.
    private suspend fun applyOoResult(op: OoOpEntity, r: OoResult) {
        if (op.kind != "complete") return
        // A duplicate answer does not count coupon usage, so the same completion is not counted
        // twice by this path.
        if (r.status != "synced") return
        db.withTransaction {
            // An empty coupon code is skipped; otherwise its usage goes up by 1.
            op.couponCode.takeIf { it.isNotEmpty() }?.let { db.catalog().addUsage(it, 1) }
        }
    }

    /**
     * Tarik daftar UO bila berubah (berdasarkan hash). Error diam: daftar offline
     * tetap dipakai apa adanya.
     */
    suspend fun refreshOoList(storeId: Long) {
        // Skipped entirely when the session does not allow access to online orders.
        if (!session.state.value.canOo) return
        try {
            when (val res = api.pullOo(session.ooHash())) {
                is ApiResult.Ok -> {
                    val data = res.data
                    // When the server reports no change, the stored hash stays as it is.
                    if (!data.changed) return
                    val applied = repo.applyOoPull(storeId, data.orders)
                    // Batalkan hash jika apply ditolak, tarik penuh berikutnya akan coba ulang.
                    session.setOoHash(if (applied) data.hash else null)
                }
                is ApiResult.Fail -> {}
                is ApiResult.Network -> {}
            }
        } catch (ce: CancellationException) {
            // Only cancellation escapes. Every other exception is swallowed and the offline list
            // stays as it is.
            throw ce
        } catch (e: Exception) {
        }
    }

    /** Kirim opname antre per batch sampai habis; berhenti saat error atau tak ada kemajuan. */
    suspend fun pushOpnames(storeId: Long, userId: Long): SyncOutcome? {
        // Without a user the opname queue is not sent.
        if (userId == 0L) return null
        while (true) {
            val batch = db.opname().pendingBatch(storeId, userId, MAX_OPNAME_BATCH)
            if (batch.isEmpty()) return null
            // Each payload loads its counted items from the database as it is built.
            val res = api.pushOpname(batch.map { toOpnamePush(it) })
            when (res) {
                is ApiResult.Network ->
                    return fail("Koneksi terputus saat mengirim opname", false, SyncOutcome.RETRY)
                is ApiResult.Fail -> {
                    // Auth failures go through failApi. Any other failure bumps every opname and
                    // ends the whole cycle, which skips the later queues.
                    if (res.http == 401 || res.http == 403) return failApi(res)
                    // Error server sementara: tetap antre, catat percobaan ulang.
                    batch.forEach { db.opname().bumpRetry(it.uuid, res.message.take(200)) }
                    return fail(res.message, true, SyncOutcome.RETRY)
                }
                is ApiResult.Ok -> {
                    val byUuid = res.data.results.associateBy { it.clientUuid }
                    var progressed = 0
                    batch.forEach { opn ->
                        val r = byUuid[opn.uuid]
                        when {
                            r == null ->
                                db.opname().bumpRetry(opn.uuid, "Tidak ada jawaban untuk opname ini")
                            // Stock is set from the server's counts before the row is marked
                            // synced. If applying throws, the row stays unsynced.
                            r.status == "synced" -> {
                                applyOpnameResult(opn.uuid, r)
                                // The stored count is the server's applied figure for this push.
                                db.opname().markSynced(
                                    opn.uuid, n = r.applied,
                                    warn = r.warnings.joinToString("; ").ifEmpty { null },
                                    now = System.currentTimeMillis()
                                )
                                progressed++
                            }
                            // A duplicate keeps the locally stored appliedCount, records no
                            // warnings and leaves stock unchanged.
                            r.status == "duplicate" -> {
                                // Sudah diterapkan server sebelumnya.
                                db.opname().markSynced(opn.uuid, opn.appliedCount, null, System.currentTimeMillis())
                                progressed++
                            }
                            r.status == "rejected" -> {
                                // Ditolak server: tandai untuk ditinjau.
                                db.opname().markReview(opn.uuid, "${r.code}: ${r.message}".take(300))
                                progressed++
                            }
                            else -> db.opname().bumpRetry(opn.uuid, r.message.ifBlank { "Gagal sementara di server" }.take(200))
                        }
                    }
                    if (progressed == 0) {
                        // Tidak ada item yang berubah status: jangan berputar tanpa batas
                        return fail("Server belum bisa memproses opname, akan dicoba lagi", true, SyncOutcome.RETRY)
                    }
                }
            }
        }
    }

    // ---- Opname (batch) ----
    // Builds the push payload for a stored opname from its header and its counted items.
    suspend fun toOpnamePush(o: OpnameEntity): OpnamePush {
        // Each item's own count time is sent, in server time format, next to the opname's
        // createdAt.
        val items = db.opname().itemsOf(o.uuid)
        return OpnamePush(
            clientUuid = o.uuid, countedAt = o.createdAt, notes = o.notes,
            items = items.map { i ->
                OpnameItemPush(
                    productId = i.productId, variantId = i.variantId, counted = i.counted,
                    countedAt = Fmt.serverTime(i.countedAtMs)
                )
            }
        )
    }

    // Applies a server result for an opname inside one database transaction.
    suspend fun applyOpnameResult(uuid: String, x: OpnameResult) {
        // Items are read before the transaction opens; the transaction itself only writes.
        val items = db.opname().itemsOf(uuid)
        db.withTransaction {
            applyOpnameResultInTransaction(x, items)
        }
    }

    /** Simpan hasil server per item opname dan samakan stok lokal dengan stok sesudah opname.
     *  Item yang dilewati server (tanpa nilai `after`) tidak mengubah stok. */
    private suspend fun applyOpnameResultInTransaction(x: OpnameResult, items: List<OpnameItemEntity>) {
        for (r in x.items) {
            // Results are matched by both product and variant id. A result with no local match
            // still updates stock when after is present.
            val local = items.firstOrNull { it.productId == r.productId && it.variantId == r.variantId }
            if (local != null) db.opname().setItemResult(local.id, r.status, r.before, r.after, r.diff)
            val after = r.after ?: continue
            // The stock is set to the absolute value after, not changed by a delta. A variant
            // result sets the variant and any other result sets the product.
            if (r.variantId != null) db.catalog().setVariantStock(r.variantId, after.toDouble())
            else db.catalog().setProductStock(r.productId, after.toDouble())
        }
    }

    /**
     * Kirim antrean retur (PUSH) ke server.
     */
    suspend fun pushReturs(storeId: Long, userId: Long): SyncOutcome? {
        // Without a user the return queue is not sent.
        if (userId == 0L) return null
        // Proses antrean sampai habis, bukan 1 batch per pemanggilan.
        while (true) {
            val pending = db.retur().pendingBatch(storeId, userId, limit = 30)
            if (pending.isEmpty()) return null                  // antrean tuntas
            // Pasang bukti asal ke tiap retur: invoice server bila sudah ada,
            // kalau belum cukup invoice kasir.
            val pushes = ArrayList<Pair<ReturEntity, ReturPush>>()
            for (r in pending) {
                // The original sale is looked up in the outbox by the return's refUuid.
                val orderRow = db.outbox().get(r.refUuid)
                // Penjualan asal tidak ada atau terpental ke review → retur-nya
                // ikut dibuang ke review.
                if (orderRow == null || orderRow.status == "REVIEW") {
                    db.retur().markReview(r.uuid, "Penjualan asal tidak ada atau ditolak server")
                    continue
                }
                // The return waits in the queue until its sale has been pushed. The outbox runs
                // first in syncAll, so a sale pushed in the same cycle no longer blocks it.
                if (orderRow.status == "PENDING") continue // belum aman, tunggu push order duluan
                // refInvoice prefers the server invoice and falls back to the local invoice
                // number.
                pushes.add(r to toReturPush(r, orderRow.serverInvoice ?: orderRow.invoiceNo))
            }
            // When no return in this page can be sent, this returns null, so later queues still
            // run; the waiting returns are tried next cycle.
            if (pushes.isEmpty()) return null
            when (val res = api.pushRetur(pushes.map { it.second })) {
                is ApiResult.Network -> return fail("Koneksi terputus saat mengirim retur", reachable = false, SyncOutcome.RETRY)
                is ApiResult.Fail -> {
                    // Auth failures end the cycle through failApi. Any other failure bumps every
                    // return sent and also ends the cycle.
                    val unauth = res.http == 401 || res.http == 403
                    if (unauth) return failApi(res)
                    pushes.forEach { db.retur().bumpRetry(it.first.uuid, res.message.take(200)) }
                    return fail(res.message, reachable = true, SyncOutcome.RETRY)
                }
                is ApiResult.Ok -> {
                    val byCu = res.data.results.associateBy { it.clientUuid }
                    var resolved = 0
                    for ((r, _) in pushes) {
                        val item = byCu[r.uuid]
                        if (item == null) { db.retur().bumpRetry(r.uuid, "Tidak ada jawaban untuk retur ini"); continue }
                        // A duplicate is marked synced with no restock and no note. A synced
                        // answer restocks first, then stores its warnings as the note. Both count
                        // as resolved, as does a rejection.
                        when (item.status) {
                            "duplicate" -> { db.retur().markSynced(r.uuid, item.invoiceNo, item.trxId, null, System.currentTimeMillis()); resolved++ }
                            "rejected" -> { db.retur().markReview(r.uuid, "${item.code}: ${item.message}".take(300)); resolved++ }
                            "synced" -> {
                                // Server menerima → terapkan restok di lokal.
                                applyLocalRestock(db.retur().itemsOf(r.uuid))
                                // Peringatan dari server disimpan sebagai catatan retur.
                                val note = item.warnings.joinToString("; ").ifEmpty { null }
                                db.retur().markSynced(r.uuid, item.invoiceNo, item.trxId, note, System.currentTimeMillis())
                                resolved++
                            }
                            else -> db.retur().bumpRetry(r.uuid, item.message.ifBlank { "Gagal sementara di server" }.take(200))
                        }
                    }
                    // Tak ada retur yang tuntas di siklus ini → berhenti, coba lagi nanti.
                    if (resolved == 0) return fail("Server belum bisa memproses retur, akan dicoba lagi", reachable = true, SyncOutcome.RETRY)
                }
            }
        }
    }

    /** ReturPush untuk satu retur beserta item-itemnya. */
    private suspend fun toReturPush(r: ReturEntity, refInvoice: String): ReturPush {
        val rid = r.uuid
        return ReturPush(
            clientUuid = r.uuid,
            refUuid = r.refUuid,
            refInvoice = refInvoice,
            invoiceNo = r.invoiceNo,
            createdAt = r.createdAt,
            reason = r.reason,
            items = db.retur().itemsOf(rid).map {
                // Item fields are passed by position in ReturItemPush's constructor order,
                // including returnToStock and both names.
                ReturItemPush(it.productId, it.variantId, it.qty, it.price, it.returnToStock, it.name, it.variantName)
            },
        )
    }

    private suspend fun applyLocalRestock(items: List<ReturItemEntity>) {
        // The increments and the stock-applied flags commit together, or not at all.
        db.withTransaction { restockLocally(items) }
    }

    /** Kembalikan qty item retur bertanda masuk stok ke stok lokal, lalu tandai item retur
     *  sudah masuk stok agar tidak dihitung lagi sebagai stok menggantung. */
    private suspend fun restockLocally(items: List<ReturItemEntity>) {
        for (it in items) {
            // Only items flagged returnToStock change stock. A variant line increments the
            // variant, and any other line increments the product.
            if (!it.returnToStock) continue
            if (it.variantId != null) db.catalog().incVariant(it.variantId, it.qty.toDouble())
            else db.catalog().incProduct(it.productId, it.qty.toDouble())
        }
        // Called once per distinct return uuid in the list, for items that changed stock and for
        // items that did not.
        items.map { it.returUuid }.distinct().forEach { db.retur().markStockApplied(it) }
    }

    /**
     * Ambil laporan kas terakhir dari server dan terapkan lewat repo.
     * Best-effort: hasil selain ApiResult.Ok atau tanpa laporan diabaikan.
     */
    private suspend fun refreshKasReport(storeId: Long) {
        // Any non-Ok result, or an Ok result without a report, leaves local data unchanged.
        val report = (api.kasLastReport() as? ApiResult.Ok)?.data?.report ?: return
        repo.applyServerReport(storeId, report)
    }

    /**
     * A new notice replaces any earlier one. Only the latest notice is kept until clearKasNotice
     * resets it to null.
     */
    private fun notice(msg: String) { _state.update { it.copy(kasNotice = msg) } }

    fun clearKasNotice() { _state.update { it.copy(kasNotice = null) } }

    /** Cocokkan sesi kas aktif lokal dengan sesi kas yang terbuka di server. */
    private suspend fun syncKasCurrent(storeId: Long) {
        val local = db.kas().activeOnce(storeId)
        // Sends the local session uuid, or null when none is open. Any non-Ok answer skips the
        // reconciliation.
        val current = (api.kasCurrent(local?.uuid) as? ApiResult.Ok)?.data ?: return

        // KasSync.decide chooses from the local uuid, the server session's client uuid and the
        // status of any close request.
        when (val action = KasSync.decide(local?.uuid, current.session?.clientUuid, current.requested?.status)) {
            KasAction.Nothing -> {
                // Sesi server adalah sesi lokal ini: segarkan dari data server.
                if (local != null && current.session?.clientUuid == local.uuid) {
                    repo.adoptKas(storeId, current)
                }
            }
            KasAction.Adopt -> {
                val adopted = repo.adoptKas(storeId, current)
                if (adopted != null) {
                    // Names the cashier and the opening time. An extra sentence is added when
                    // othersOpen is above 0, for example " Masih ada 2 sesi ...".
                    notice(
                        "Kas sudah dibuka oleh ${adopted.cashier} sejak ${Fmt.hm(adopted.openedAtMs)} — dilanjutkan." +
                            if (current.othersOpen > 0) " Masih ada ${current.othersOpen} sesi kas terbuka lain di server (sisa data lama/web); tutup lewat web bila tidak dipakai." else ""
                    )
                }
            }
            is KasAction.CloseFromServer -> {
                // Without a close request there is nothing to apply.
                val req = current.requested ?: return
                // Uses the server's close time when it parses; otherwise it uses the current
                // device time.
                val closedAtMs = req.closedAt?.let { Fmt.parseServerTime(it) } ?: System.currentTimeMillis()
                // Closing balance falls back to the local opening balance and notes fall back to
                // empty. closedBy comes from KasDuplicates.followerLabel applied to the server's
                // closing notes.
                repo.closeKas(
                    sessionUuid = local!!.uuid,
                    closing = req.closingBalance ?: local.openingBalance,
                    notes = req.closingNotes ?: "",
                    nowMs = closedAtMs,
                    freezeSummary = false,
                    closedBy = KasDuplicates.followerLabel(req.closingNotes),
                    markDirty = false,
                )
                notice("Kas sudah ditutup di perangkat lain.")
                // When decide asks for it, the server's current session is adopted after the local
                // session has been closed.
                if (action.thenAdopt) repo.adoptKas(storeId, current)
            }
            KasAction.MergeIntoServer -> {
                // Gabungkan sesi lokal ke sesi yang sudah terbuka di server.
                val merged = repo.mergeKasInto(local!!.uuid, storeId, current)
                if (merged != null) {
                    notice(
                        "Kas toko ini sudah dibuka oleh ${current.session?.openedByName.orEmpty().ifBlank { "perangkat lain" }}. Kas digabung dan dilanjutkan."
                    )
                }
            }
        }
    }

    /** Ringkasan penjualan + retur dari server sejak sesi kas aktif dibuka. */
    private suspend fun refreshKasExternal(storeId: Long, userId: Long) {
        // Without a user no snapshot is fetched, and any earlier snapshot stays.
        if (userId == 0L) return
        val local = db.kas().activeOnce(storeId)
        // With no open local session the stored snapshot is cleared.
        if (local == null) { session.setKasExt(null); return }
        val fetchedAt = System.currentTimeMillis()
        // The summary covers the time since the local session opened, sent in server time format.
        val sinceIso = Fmt.serverTime(local.openedAtMs)
        when (val r = api.kasExternal(sinceIso)) {
            is ApiResult.Ok -> {
                val d = r.data
                // The snapshot records the session uuid and fetch time. Any non-Ok answer leaves
                // the previous snapshot in place.
                session.setKasExt(KasExtSnapshot(local.uuid, fetchedAt, d.sales, d.returs))
            }
            else -> {}
        }
    }
    // Pushes dirty cash sessions to the server and applies each server answer to the local records.

    suspend fun pushKas(storeId: Long, userId: Long): SyncOutcome? {
        if (userId == 0L) return null
        while (true) {
            // Up to 20 dirty sessions per pass, each sent with all of its entries.
            val dirty = db.kas().dirty(storeId, 20)
            if (dirty.isEmpty()) return null
            val payload = dirty.map { toKasPush(it) }
            when (val r = api.pushKas(payload)) {
                is ApiResult.Network ->
                    return fail("Koneksi terputus saat mengirim data kas", false, SyncOutcome.RETRY)
                is ApiResult.Fail -> {
                    // Auth failures end the cycle. Any other failure marks every session in the
                    // batch with the error and also ends the cycle.
                    if (r.http == 401 || r.http == 403) return failApi(r)
                    for (s in dirty) {
                        db.kas().markError(s.uuid, r.message.take(200))
                    }
                    return fail(r.message, true, SyncOutcome.RETRY)
                }
                is ApiResult.Ok -> {
                    val byUuid = r.data.results.associateBy { it.clientUuid }
                    var progressed = 0
                    for (s in dirty) {
                        val res = byUuid[s.uuid]
                        if (res == null) {
                            db.kas().markError(s.uuid, "Tidak ada jawaban untuk sesi kas ini")
                            continue
                        }
                        when (res.status) {
                            "synced", "duplicate" -> {
                                // Marks the session synced with the rev it had when the batch was
                                // read, together with the server's session id.
                                db.kas().markSynced(s.uuid, s.rev, res.sessionId, System.currentTimeMillis())
                                // The text after the first colon starts the notice. For example,
                                // "auto_closed:2" gives "2 sesi kas ganda ... ditutup otomatis."
                                res.warnings.firstOrNull { it.startsWith("auto_closed:") }?.let {
                                    notice("${it.substringAfter(':')} sesi kas ganda (sisa data lama) ikut ditutup otomatis.")
                                }
                                res.warnings.firstOrNull { it.startsWith("already_closed:") }?.let { w ->
                                    val serverBalance = w.substringAfter(':').toDoubleOrNull()
                                    val serverPart = if (serverBalance != null)
                                        " \u2014 saldo akhir yang tercatat di server ${Fmt.rp(serverBalance)}" else ""
                                    val localPart = s.closingBalance?.let { " (perangkat ini: ${Fmt.rp(it)})" } ?: ""
                                    // This notice is written after any auto_closed notice for the
                                    // same session, so it replaces that one in state.
                                    notice("Kas toko ini sudah ditutup lebih dulu di perangkat lain$serverPart$localPart.")
                                }
                                progressed++
                            }
                            "rejected" -> {
                                db.kas().markRejected(s.uuid, "${res.code}: ${res.message}".take(300))
                                progressed++
                            }
                            "conflict" -> {
                                // Another device already opened the session: merge into the server's current one.
                                val cur = when (val c = api.kasCurrent(null)) {
                                    is ApiResult.Ok -> c.data
                                    else -> null
                                }
                                // The current session is fetched without a local uuid. A progress
                                // count needs an Ok answer, a server session and a non-null merge
                                // result.
                                val session = cur?.session
                                if (cur != null && session != null && repo.mergeKasInto(s.uuid, storeId, cur) != null) {
                                    val who = session.openedByName.ifBlank { "perangkat lain" }
                                    notice("Kas toko ini sudah dibuka oleh $who. Kas digabung dan dilanjutkan.")
                                    progressed++
                                } else {
                                    // An unresolved conflict is not counted as progress, so a
                                    // batch holding only conflicts ends the cycle below.
                                    db.kas().markError(s.uuid, "Menunggu data sesi kas dari server")
                                }
                            }
                            else -> {
                                // Any other status records the server message, or a fallback when
                                // that message is blank, as the session's error.
                                val msg = res.message.ifBlank { "Gagal sementara di server" }
                                db.kas().markError(s.uuid, msg.take(200))
                            }
                        }
                    }
                    // No session in this batch moved forward: stop instead of retrying the same batch.
                    if (progressed == 0) {
                        return fail("Server belum bisa memproses data kas, akan dicoba lagi", true, SyncOutcome.RETRY)
                    }
                }
            }
        }
    }

    /** Gabung entry jadi payload sesi kas. Data penutupan hanya dikirim bila sesi CLOSED;
     *  ringkasan & penutup hanya bila ada ringkasan dan penutupnya bukan follower. **/
    private suspend fun toKasPush(s: KasSessionEntity): KasSessionPush {
        val entries = db.kas().entriesOnce(s.uuid).map {
            KasEntryPush(it.uuid, it.type, it.amount, it.category, it.notes, Fmt.serverTime(it.createdAtMs))
        }
        // Only status CLOSED sends close time, closing balance, notes and openedBy. An open
        // session sends those fields as null.
        val closed = s.status == "CLOSED"
        // Example: a CLOSED session with a summary whose closedBy KasDuplicates.isFollower accepts
        // sends no summary and no closedBy, but still sends its closing balance.
        val sendSummary = closed && s.summaryJson != null && !KasDuplicates.isFollower(s.closedBy)
        return KasSessionPush(
            clientUuid = s.uuid,
            userId = s.userId,
            openedAt = Fmt.serverTime(s.openedAtMs),
            openingBalance = s.openingBalance,
            openingNotes = s.openingNotes,
            status = if (closed) "closed" else "open",
            closedAt = if (closed) s.closedAtMs?.let { Fmt.serverTime(it) } else null,
            closingBalance = if (closed) s.closingBalance else null,
            closingNotes = if (closed) s.closingNotes else null,
            summaryJson = if (sendSummary) s.summaryJson else null,
            openedBy = if (closed) s.cashier else null,
            closedBy = if (sendSummary) s.closedBy else null,
            entries = entries,
        )
    }

    /**
     * A null reachable clears the flag to unknown. The outcome is passed straight back so callers
     * can return fail(...) directly.
     */
    private fun fail(msg: String, reachable: Boolean?, outcome: SyncOutcome): SyncOutcome {
        _state.update { it.copy(lastError = msg, serverReachable = reachable) }
        return outcome
    }

    /**
     * 401 also marks the session expired. Both 401 and 403 yield AUTH, and every other code yields
     * RETRY, all with the server marked reachable.
     */
    private fun failApi(f: ApiResult.Fail): SyncOutcome = when (f.http) {
        401 -> { session.setAuthExpired(true); fail("Sesi berakhir. Login ulang agar transaksi terkirim.", true, SyncOutcome.AUTH) }
        403 -> fail(f.message, true, SyncOutcome.AUTH)
        else -> fail(f.message, true, SyncOutcome.RETRY)
    }

    /** Hapus baris yg sudah tersinkron & melewati masa retensi, beserta file foto bukti OO/PO/outbox. **/
    private suspend fun purgeOld() {
        // The repo purges old PO and order rows first. The proof-file cleanup below then clears
        // the paths of the remaining synced rows older than 30 days.
        repo.purgeOldPo(System.currentTimeMillis())
        repo.purgeOldOo(System.currentTimeMillis())
        // OO & PO (retensi 30 hari): file foto bukti dihapus di luar transaksi, lalu path-nya dikosongkan.
        val ooCutoff = System.currentTimeMillis() - 2_592_000_000L
        val oldOos = db.oo().oldSyncedWithProof(ooCutoff)
        if (oldOos.isNotEmpty()) {
            // Files are deleted on the IO dispatcher before their paths are cleared in the
            // database.
            withContext(Dispatchers.IO) { purgeOoProofFiles(oldOos) }
            db.oo().clearProofPaths(oldOos.map { it.uuid })
        }
        val poCutoff = System.currentTimeMillis() - 2_592_000_000L
        val oldPos = db.po().oldSyncedWithProof(poCutoff)
        if (oldPos.isNotEmpty()) {
            withContext(Dispatchers.IO) { purgePoProofFiles(oldPos) }
            db.po().clearProofPaths(oldPos.map { it.uuid })
        }
        // Kas: sesi yg sudah ditutup, retensi 60 hari.
        val kasCutoff = System.currentTimeMillis() - 5_184_000_000L
        val oldSessions = db.kas().oldClosed(kasCutoff)
        if (oldSessions.isNotEmpty()) {
            db.withTransaction { purgeKasClosed(oldSessions) }
        }
        // Opname: retensi 90 hari.
        val opnameCutoff = System.currentTimeMillis() - 7_776_000_000L
        val oldOpnames = db.opname().oldSynced(opnameCutoff)
        if (oldOpnames.isNotEmpty()) {
            db.withTransaction { purgeOpnameRows(oldOpnames) }
        }
        // Retur: retensi 30 hari.
        val returCutoff = System.currentTimeMillis() - 2_592_000_000L
        val oldReturs = db.retur().oldSynced(returCutoff)
        if (oldReturs.isNotEmpty()) {
            db.withTransaction { purgeReturRows(oldReturs) }
        }
        // Outbox transaksi: retensi 30 hari; file dihapus di luar transaksi, baris di dalamnya.
        val outboxCutoff = System.currentTimeMillis() - 2_592_000_000L
        val oldEntries = db.outbox().oldSynced(outboxCutoff)
        if (oldEntries.isNotEmpty()) {
            // Files are deleted outside any transaction. The rows are then removed in one
            // transaction, so items and headers go together.
            withContext(Dispatchers.IO) { purgeOutboxFiles(oldEntries) }
            val entryUuids = oldEntries.map { it.uuid }
            db.withTransaction { purgeOutboxRows(entryUuids) }
        }
    }

    /** Hapus sesi kas tertutup beserta entrinya (dipanggil di dalam transaksi). */
    private suspend fun purgeKasClosed(uuids: List<String>) {
        // Entries are deleted before their sessions, so no entry is left pointing at a removed
        // session.
        db.kas().deleteEntriesOf(uuids)
        db.kas().deleteSessions(uuids)
    }

    /** Hapus opname beserta itemnya (dipanggil di dalam transaksi). */
    private suspend fun purgeOpnameRows(uuids: List<String>) {
        // Items are deleted before their opname headers within the same transaction.
        db.opname().deleteItems(uuids)
        db.opname().deleteOpname(uuids)
    }

    /** Hapus retur beserta itemnya (dipanggil di dalam transaksi). */
    private suspend fun purgeReturRows(uuids: List<String>) {
        // Return items are deleted before their return headers within the same transaction.
        db.retur().deleteItems(uuids)
        db.retur().deleteRetur(uuids)
    }

    /** Hapus transaksi outbox beserta itemnya (dipanggil di dalam transaksi). */
    private suspend fun purgeOutboxRows(uuids: List<String>) {
        // Sale items are deleted before their outbox transactions within the same transaction.
        db.outbox().deleteItems(uuids)
        db.outbox().deleteTrx(uuids)
    }
}
