package com.pelleria.app.sync

import com.pelleria.app.data.local.AppDatabase
import com.pelleria.app.data.local.PoOpEntity
import com.pelleria.app.data.remote.ApiClient
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.data.remote.PoOpPush
import com.pelleria.app.domain.PoMath
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SyncManager(
    private val db: AppDatabase,
    private val api: ApiClient,
    private val maxBatchBytes: Int,
) {
    private val _state = MutableStateFlow(SyncState())

    // Sends pending purchase-order operations in batches and records the server's answer for each.
    suspend fun pushPoOps(
        storeId: Long,
        userId: Long,
    ): SyncOutcome? {
        if (userId == 0L) return null
        while (true) {
            // Works through at most 30 pending ops per round.
            val pending = db.po().pendingOps(storeId, userId, 30)
            if (pending.isEmpty()) return null
            val batch = mutableListOf<Pair<PoOpEntity, PoOpPush>>()
            var bytes = 0
            for (op in pending) {
                // Follow-up ops on an app-created PO depend on its create op. Once that create is
                // in REVIEW, they go to review too rather than being sent.
                if (op.kind != "create" && PoMath.isAppUuid(op.poUuid)) {
                    val create = db.po().createOpOf(op.poUuid)
                    if (create?.status == "REVIEW") {
                        db.po().markReview(op.uuid, "PO asalnya ditolak server")
                        continue
                    }
                }
                val push = toPoPush(op)
                if (push == null) {
                    db.po().markReview(op.uuid, "Data PO tidak ditemukan di perangkat")
                    continue
                }
                // Rough estimate of the payload size this operation adds to the request
                val est = 1500 + (push.proofImage?.length ?: 0) + (push.items?.size ?: 0) * 200
                // The first op is always added even when its estimate alone exceeds maxBatchBytes,
                // so an oversized op goes out by itself instead of blocking the queue. With 300
                // proof chars and 5 items the estimate is 1500 + 300 + 5 * 200 = 2800.
                if (batch.isNotEmpty() && bytes + est > maxBatchBytes) break
                batch += op to push
                bytes += est
            }
            // Every op in this page was set aside for review. Fetch again rather than send an
            // empty request.
            if (batch.isEmpty()) continue
            when (val r = api.pushPo(batch.map { it.second })) {
                is ApiResult.Network -> return fail("Koneksi terputus saat mengirim PO", false, SyncOutcome.RETRY)
                is ApiResult.Fail -> {
                    // Auth failures end the push at once, without bumping retry counts.
                    if (r.http == 401 || r.http == 403) return failApi(r)
                    batch.forEach { db.po().bumpRetry(it.first.uuid, r.message.take(200)) }
                    val msg = r.message
                    _state.update { it.copy(lastError = msg) }
                    return null
                }
                is ApiResult.Ok -> {
                    // Answers are matched by client uuid. An op with no answer gets its retry
                    // count bumped.
                    val results = r.data.results.associateBy { it.clientUuid }
                    var advanced = 0
                    for ((op, _) in batch) {
                        val res = results[op.uuid]
                        if (res == null) {
                            db.po().bumpRetry(op.uuid, "Tidak ada jawaban untuk operasi PO ini")
                            continue
                        }
                        // "duplicate" means the server already holds the op, so it is recorded
                        // exactly like "synced".
                        when (res.status) {
                            "duplicate", "synced" -> {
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
                                // A rejection counts as progress because the op leaves the push
                                // cycle for review.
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

}
