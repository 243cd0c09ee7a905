package com.pelleria.app.sync

import com.pelleria.app.data.Repository
import com.pelleria.app.data.SessionStore
import com.pelleria.app.data.local.AppDatabase
import com.pelleria.app.data.remote.ApiClient
import com.pelleria.app.data.remote.ApiResult
import java.util.concurrent.CancellationException

private const val MAX_OPNAME_BATCH = 10

/**
 * Pompa masuk + keluar antara database lokal dan server.
 */
class SyncManager(
    private val db: AppDatabase,
    private val api: ApiClient,
    private val session: SessionStore,
    private val repo: Repository
) {

    /**
     * Tarik daftar UO bila berubah (berdasarkan hash). Error diam: daftar offline
     * tetap dipakai apa adanya.
     */
    suspend fun refreshOoList(storeId: Long) {
        if (!session.state.value.canOo) return
        try {
            when (val res = api.pullOo(session.ooHash())) {
                is ApiResult.Ok -> {
                    val data = res.data
                    // An unchanged list keeps the stored hash as it is.
                    if (!data.changed) return
                    val applied = repo.applyOoPull(storeId, data.orders)
                    // Batalkan hash jika apply ditolak, tarik penuh berikutnya akan coba ulang.
                    session.setOoHash(if (applied) data.hash else null)
                }
                is ApiResult.Fail -> {}
                is ApiResult.Network -> {}
            }
        } catch (ce: CancellationException) {
            // Cancellation must be rethrown so the generic catch below does not swallow coroutine
            // cancellation.
            throw ce
        } catch (e: Exception) {
        }
    }

    /** Kirim opname antre per batch sampai habis; berhenti saat error atau tak ada kemajuan. */
    suspend fun pushOpnames(storeId: Long, userId: Long): SyncOutcome? {
        // A zero userId sends nothing and returns null.
        if (userId == 0L) return null
        while (true) {
            val batch = db.opname().pendingBatch(storeId, userId, MAX_OPNAME_BATCH)
            if (batch.isEmpty()) return null
            val res = api.pushOpname(batch.map { it.toOpnamePush() })
            when (res) {
                is ApiResult.Network ->
                    return fail("Koneksi terputus saat mengirim opname", false, SyncOutcome.RETRY)
                is ApiResult.Fail -> {
                    // Auth errors return without bumping retry counts, so the items stay queued
                    // untouched.
                    if (res.http == 401 || res.http == 403) return failApi(res)
                    // Error server sementara: tetap antre, catat percobaan ulang.
                    batch.forEach { db.opname().bumpRetry(it.uuid, res.message.take(200)) }
                    return fail(res.message, true, SyncOutcome.RETRY)
                }
                is ApiResult.Ok -> {
                    // Replies are matched to local items by client UUID; if one UUID appears
                    // twice, the last reply wins.
                    val byUuid = res.data.results.associateBy { it.clientUuid }
                    var progressed = 0
                    batch.forEach { opn ->
                        val r = byUuid[opn.uuid]
                        when {
                            // An item with no reply does not count as progress and stays pending.
                            r == null ->
                                db.opname().bumpRetry(opn.uuid, "Tidak ada jawaban untuk opname ini")
                            r.status == "synced" -> {
                                applyOpnameResult(opn.uuid, r)
                                db.opname().markSynced(
                                    opn.uuid, count = r.applied,
                                    warning = r.warnings.joinToString("; ").ifEmpty { null },
                                    now = System.currentTimeMillis()
                                )
                                progressed++
                            }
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
                    // Items that were only retried stay pending, so the next batch would be the
                    // same items and the loop would never end; returning RETRY stops that.
                    if (progressed == 0) {
                        // Tidak ada item yang berubah status: jangan berputar tanpa batas
                        return fail("Server belum bisa memproses opname, akan dicoba lagi", true, SyncOutcome.RETRY)
                    }
                }
            }
        }
    }
}
