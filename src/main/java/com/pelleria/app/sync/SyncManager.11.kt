package com.pelleria.app.sync

import com.pelleria.app.data.Repository
import com.pelleria.app.data.local.AppDatabase
import com.pelleria.app.data.remote.ApiClient
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.domain.Fmt

// Pushes dirty cash sessions to the server and applies each server answer to the local records.
// Members used here and declared elsewhere in the class:
//   private fun notice(msg: String)
//   suspend fun toKasPush(s: KasSessionEntity): KasSessionPush
//   private fun fail(msg: String, reachable: Boolean?, outcome: SyncOutcome): SyncOutcome
//   private fun failApi(f: ApiResult.Fail): SyncOutcome
class SyncManager(
    private val db: AppDatabase,
    private val api: ApiClient,
    private val repo: Repository
) {

    /**
     * Sends dirty cash sessions in batches of at most 20. Returns null when userId is 0 or nothing
     * is left to send, and a failure outcome otherwise.
     */
    suspend fun pushKas(storeId: Long, userId: Long): SyncOutcome? {
        if (userId == 0L) return null
        // The loop ends only when a batch comes back empty or a branch below returns.
        while (true) {
            val dirty = db.kas().dirty(storeId, 20)
            if (dirty.isEmpty()) return null
            val payload = dirty.map { toKasPush(it) }
            when (val r = api.pushKas(payload)) {
                is ApiResult.Network ->
                    return fail("Koneksi terputus saat mengirim data kas", false, SyncOutcome.RETRY)
                is ApiResult.Fail -> {
                    // On 401/403 the sessions are not marked with an error. failApi decides the
                    // outcome.
                    if (r.http == 401 || r.http == 403) return failApi(r)
                    for (s in dirty) {
                        db.kas().markError(s.uuid, r.message.take(200))
                    }
                    return fail(r.message, true, SyncOutcome.RETRY)
                }
                is ApiResult.Ok -> {
                    // Results are matched by clientUuid, not by position in the list.
                    val byUuid = r.data.results.associateBy { it.clientUuid }
                    var progressed = 0
                    for (s in dirty) {
                        val res = byUuid[s.uuid]
                        // A session missing from the answer gets an error and does not count as
                        // progress.
                        if (res == null) {
                            db.kas().markError(s.uuid, "Tidak ada jawaban untuk sesi kas ini")
                            continue
                        }
                        when (res.status) {
                            "synced", "duplicate" -> {
                                db.kas().markSynced(s.uuid, s.rev, res.sessionId, System.currentTimeMillis())
                                res.warnings.firstOrNull { it.startsWith("auto_closed:") }?.let {
                                    notice("${it.substringAfter(':')} sesi kas ganda (sisa data lama) ikut ditutup otomatis.")
                                }
                                res.warnings.firstOrNull { it.startsWith("already_closed:") }?.let { w ->
                                    val serverBalance = w.substringAfter(':').toDoubleOrNull()
                                    val serverPart = if (serverBalance != null)
                                        " \u2014 saldo akhir yang tercatat di server ${Fmt.rp(serverBalance)}" else ""
                                    val localPart = s.closingBalance?.let { " (perangkat ini: ${Fmt.rp(it)})" } ?: ""
                                    notice("Kas toko ini sudah ditutup lebih dulu di perangkat lain$serverPart$localPart.")
                                }
                                progressed++
                            }
                            "rejected" -> {
                                // A rejection still counts as progress.
                                db.kas().markRejected(s.uuid, "${res.code}: ${res.message}".take(300))
                                progressed++
                            }
                            "conflict" -> {
                                // Another device already opened the session: merge into the server's current one.
                                val cur = when (val c = api.kasCurrent(null)) {
                                    is ApiResult.Ok -> c.data
                                    else -> null
                                }
                                val session = cur?.session
                                // The merge counts only if the current-session call succeeds, has
                                // a session and mergeKasInto returns non-null. Otherwise the
                                // session waits with an error.
                                if (cur != null && session != null && repo.mergeKasInto(s.uuid, storeId, cur) != null) {
                                    val who = session.openedByName.ifBlank { "perangkat lain" }
                                    notice("Kas toko ini sudah dibuka oleh $who. Kas digabung dan dilanjutkan.")
                                    progressed++
                                } else {
                                    db.kas().markError(s.uuid, "Menunggu data sesi kas dari server")
                                }
                            }
                            else -> {
                                // Unknown statuses are treated as temporary errors, not progress.
                                val msg = res.message.ifBlank { "Gagal sementara di server" }
                                db.kas().markError(s.uuid, msg.take(200))
                            }
                        }
                    }
                    // No session in this batch moved forward: stop instead of retrying the same batch.
                    if (progressed == 0) {
                        // Stops only when nothing in the batch progressed. Otherwise the next
                        // batch is fetched.
                        return fail("Server belum bisa memproses data kas, akan dicoba lagi", true, SyncOutcome.RETRY)
                    }
                }
            }
        }
    }
}
