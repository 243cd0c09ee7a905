package com.pelleria.app.sync

import com.pelleria.app.data.local.AppDatabase
import com.pelleria.app.data.local.ReturEntity
import com.pelleria.app.data.remote.ApiClient
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.data.remote.ReturPush

/**
 * Orkestrator sinkronisasi: mendorong data lokal ke server dan mencatat
 * jawaban server per item.
 */
class SyncManager(
    val db: AppDatabase,
    private val api: ApiClient
) {

    /**
     * Kirim antrean retur (PUSH) ke server.
     */
    suspend fun pushReturs(storeId: Long, userId: Long): SyncOutcome? {
        // A zero userId pushes nothing and returns null.
        if (userId == 0L) return null
        // Proses antrean sampai habis, bukan 1 batch per pemanggilan.
        while (true) {
            // Batches of 30 are taken repeatedly until no pending rows are left.
            val pending = db.retur().pendingBatch(storeId, userId, limit = 30)
            if (pending.isEmpty()) return null                  // antrean tuntas
            // Pasang bukti asal ke tiap retur: invoice server bila sudah ada,
            // kalau belum cukup invoice kasir.
            val pushes = ArrayList<Pair<ReturEntity, ReturPush>>()
            for (r in pending) {
                val orderRow = db.outbox().get(r.refUuid)
                // Penjualan asal tidak ada atau terpental ke review → retur-nya
                // ikut dibuang ke review.
                if (orderRow == null || orderRow.status == "REVIEW") {
                    db.retur().markReview(r.uuid, "Penjualan asal tidak ada atau ditolak server")
                    continue
                }
                // A PENDING order is skipped without changing the retur, so it stays queued. If
                // every retur in the batch is skipped, pushes stays empty and the loop ends.
                if (orderRow.status == "PENDING") continue // belum aman, tunggu push order duluan
                pushes.add(r to toReturPush(r, orderRow.serverInvoice ?: orderRow.invoiceNo))
            }
            if (pushes.isEmpty()) return null
            when (val res = api.pushRetur(pushes.map { it.second })) {
                is ApiResult.Network -> return fail("Koneksi terputus saat mengirim retur", reachable = false, SyncOutcome.RETRY)
                is ApiResult.Fail -> {
                    // 401 and 403 return early without bumping retry on any retur, so an auth
                    // failure does not count against the items' retry history.
                    val unauth = res.http == 401 || res.http == 403
                    if (unauth) return failApi(res)
                    pushes.forEach { db.retur().bumpRetry(it.first.uuid, res.message.take(200)) }
                    return fail(res.message, reachable = true, SyncOutcome.RETRY)
                }
                is ApiResult.Ok -> {
                    // Replies are matched by clientUuid. A retur with no matching reply gets its
                    // retry bumped instead.
                    val byCu = res.data.results.associateBy { it.clientUuid }
                    // Only duplicate, rejected and synced count as resolved. If a round resolves
                    // nothing, it returns RETRY instead of looping forever over the same batch.
                    var resolved = 0
                    for ((r, _) in pushes) {
                        val item = byCu[r.uuid]
                        if (item == null) { db.retur().bumpRetry(r.uuid, "Tidak ada jawaban untuk retur ini"); continue }
                        when (item.status) {
                            "duplicate" -> { db.retur().markSynced(r.uuid, item.invoiceNo, item.trxId, null, System.currentTimeMillis()); resolved++ }
                            "rejected" -> { db.retur().markReview(r.uuid, "${item.code}: ${item.message}".take(300)); resolved++ }
                            "synced" -> {
                                // Server menerima → terapkan restok di lokal.
                                applyLocalRestock(db.retur().itemsOf(r.uuid))
                                // Peringatan dari server disimpan sebagai catatan retur.
                                val note = item.warnings.joinToString("; ").ifEmpty { null }
                                // The note is null when the server sent no warnings.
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

}
