package com.pelleria.app.sync

import androidx.room.withTransaction
import com.pelleria.app.data.local.AppDatabase
import com.pelleria.app.data.local.OoOpEntity
import com.pelleria.app.data.remote.ApiClient
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.data.remote.OoOpPush
import com.pelleria.app.data.remote.OoResult
import com.pelleria.app.domain.Fmt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SyncManager(
    private val db: AppDatabase,
    private val api: ApiClient,
    // Batas ukuran body per request sync Order Online.
    private val maxBatchBytes: Int,
) {
    private val _state = MutableStateFlow(SyncState())

    private suspend fun pushOoOps(storeId: Long, userId: Long): SyncOutcome? {
        // Tanpa user_id (user_id=0) op tidak dikirim ke backend — biarkan tetap pending.
        if (userId == 0L) return null
        while (true) {
            val pending = db.oo().pendingOps(storeId, userId, 30)   // maksimum 30 op
            if (pending.isEmpty()) return null                  // tidak ada antrean
            // Susun batch dengan batas ukuran byte.
            var batch = ArrayList<Pair<OoOpEntity, OoOpPush>>()
            var bytes = 0
            for (o in pending) {
                val pish = toOoPush(o)
                // The size is an estimate: a flat 1200 bytes per op plus the proof image string
                // length.
                val est = 1200 + (pish.proofImage?.length ?: 0)
                // The first op is always taken, even if it alone exceeds maxBatchBytes, so a batch
                // is never empty. With maxBatchBytes 5000 and no proofs, four ops fit (4800) and
                // the fifth would make 6000.
                if (batch.isNotEmpty() && bytes + est > maxBatchBytes) break
                batch.add(o to pish)
                bytes += est
            }
            when (val r = api.pushOo(batch.map { it.second })) {
                is ApiResult.Network -> return fail("Koneksi terputus saat mengirim Order Online", false, SyncOutcome.RETRY)
                is ApiResult.Fail -> if (r.http == 401 || r.http == 403) return failApi(r)
                    else {   // error HTTP sementara: catat & tandai state, biarkan retry
                        // A temporary HTTP error bumps every op in the batch and ends this sync
                        // without looping.
                        for ((o, _) in batch) db.oo().bumpRetry(o.uuid, r.message.take(200))
                        _state.update { it.copy(message = r.message) }
                        return null
                    }
                is ApiResult.Ok -> {
                    // Results are matched by clientUuid, not by position. An op with no matching
                    // result is bumped for retry.
                    val byUuid = r.data.results.associateBy { it.clientUuid }
                    var processed = 0
                    for ((o, _) in batch) {
                        val res = byUuid[o.uuid]
                        if (res == null) { db.oo().bumpRetry(o.uuid, "Tidak ada jawaban untuk operasi ini"); continue }
                        when (res.status) {
                            "synced", "duplicate" -> {
                                db.oo().markSynced(o.uuid, res.invoiceNo, System.currentTimeMillis())
                                applyOoResult(o, res); processed++
                            }
                            "rejected" -> { db.oo().markReview(o.uuid, "${res.code}: ${res.message}".take(300)); processed++ }
                            else -> db.oo().bumpRetry(o.uuid, res.message.ifBlank { "Gagal sementara di server" }.take(200))
                        }
                    }
                    // Ops that only had their retry bumped stay pending and would be fetched
                    // again, so a round with no synced or rejected op ends the loop.
                    if (processed == 0) return null   // tidak ada yang berkembang → hindari loop tanpa akhir
                }
            }
            // ulang jika masih ada antrean
        }
    }

    private suspend fun toOoPush(op: OoOpEntity): OoOpPush {
        val ts = Fmt.serverTime(op.createdAtMs)
        if (op.kind != "complete") {
            return OoOpPush("status", op.uuid, op.orderId, ts, op.target)
        }
        return OoOpPush(
            type = "complete", clientUuid = op.uuid, orderId = op.orderId, ts = ts,
            payMethod = op.method.ifBlank { null }, paid = op.paid, uniqueCode = op.uniqueCode,
            proofImage = readProof(op.proofPath),
            couponId = op.couponId.takeIf { it > 0 },
            couponCode = op.couponCode.ifBlank { null },
            couponDiscount = op.couponDiscount.takeIf { it > 0.0 },
        )
    }

    // Terapkan hasil sync op "complete" yang berstatus synced ke data lokal dalam satu transaksi.
    private suspend fun applyOoResult(op: OoOpEntity, r: OoResult) {
        if (op.kind != "complete") return
        // Only "synced" adds coupon usage. A "duplicate" is still marked synced but does not count
        // the coupon.
        if (r.status != "synced") return
        db.withTransaction {
            op.couponCode.takeIf { it.isNotEmpty() }?.let { db.coupons().addUsage(it, 1) }
        }
    }
}
