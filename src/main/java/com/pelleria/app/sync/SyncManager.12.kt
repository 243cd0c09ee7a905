package com.pelleria.app.sync

import androidx.room.withTransaction
import com.pelleria.app.data.Repository
import com.pelleria.app.data.SessionStore
import com.pelleria.app.data.local.AppDatabase
import com.pelleria.app.data.local.KasSessionEntity
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.data.remote.KasEntryPush
import com.pelleria.app.data.remote.KasSessionPush
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.KasDuplicates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class SyncManager(
    private val db: AppDatabase,
    private val session: SessionStore,
    private val repo: Repository,
    private val _state: MutableStateFlow<SyncState>,
) {
    /** Gabung entry jadi payload sesi kas. Data penutupan hanya dikirim bila sesi CLOSED;
     *  ringkasan & penutup hanya bila ada ringkasan dan penutupnya bukan follower. **/
    private suspend fun toKasPush(s: KasSessionEntity): KasSessionPush {
        val entries = db.kas().entriesOnce(s.uuid).map {
            KasEntryPush(it.uuid, it.type, it.amount, it.category, it.notes, Fmt.serverTime(it.createdAtMs))
        }
        val closed = s.status == "CLOSED"
        // A summary goes out only for a CLOSED session that has summaryJson and whose closer is
        // not a follower; otherwise the summary and closedByName are both null.
        val sendSummary = closed && s.summaryJson != null && !KasDuplicates.isFollower(s.closedBy)
        return KasSessionPush(
            uuid = s.uuid,
            userId = s.userId,
            openedAt = Fmt.serverTime(s.openedAtMs),
            openingBalance = s.openingBalance,
            openingNotes = s.openingNotes,
            status = if (closed) "closed" else "open",
            closedAt = if (closed) s.closedAtMs?.let { Fmt.serverTime(it) } else null,
            closingBalance = if (closed) s.closingBalance else null,
            closingNotes = if (closed) s.closingNotes else null,
            summaryJson = if (sendSummary) s.summaryJson else null,
            cashier = if (closed) s.cashier else null,
            closedByName = if (sendSummary) s.closedBy else null,
            entries = entries,
        )
    }

    private fun fail(msg: String, reachable: Boolean?, outcome: SyncOutcome): SyncOutcome {
        _state.update { it.copy(msg = msg, reachable = reachable) }
        return outcome
    }

    /**
     * An HTTP status means the server answered, so every API failure reports reachable = true.
     */
    private fun failApi(f: ApiResult.Fail): SyncOutcome = when (f.http) {
        // Only a 401 marks the session as auth-expired; a 403 returns AUTH without setting that
        // flag.
        401 -> { session.setAuthExpired(true); fail("Sesi berakhir. Login ulang agar transaksi terkirim.", true, SyncOutcome.AUTH) }
        403 -> fail(f.message, true, SyncOutcome.AUTH)
        else -> fail(f.message, true, SyncOutcome.RETRY)
    }

    /** Hapus baris yg sudah tersinkron & melewati masa retensi, beserta file foto bukti OO/PO/outbox. **/
    private suspend fun purgeOld() {
        repo.purgeOldPo(System.currentTimeMillis())
        repo.purgeOldOo(System.currentTimeMillis())
        // OO & PO (retensi 30 hari): file foto bukti dihapus di luar transaksi, lalu path-nya dikosongkan.
        val ooCutoff = System.currentTimeMillis() - 2_592_000_000L
        val oldOos = db.oo().oldSyncedWithProof(ooCutoff)
        if (oldOos.isNotEmpty()) {
            // Files go first, and paths are cleared only after this returns, so if deletion
            // throws, the rows still match oldSyncedWithProof and are picked up again on the next
            // purge.
            withContext(Dispatchers.IO) { KasDuplicates.purgeOoProofFiles(oldOos) }
            db.oo().clearProofPaths(oldOos.map { it.uuid })
        }
        // Each cutoff reads the clock separately, so cutoffs can differ by the time earlier steps
        // take.
        val poCutoff = System.currentTimeMillis() - 2_592_000_000L
        val oldPos = db.po().oldSyncedWithProof(poCutoff)
        if (oldPos.isNotEmpty()) {
            withContext(Dispatchers.IO) { KasDuplicates.purgePoProofFiles(oldPos) }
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
            // As with proof photos, rows are removed only after file deletion returns, so a throw
            // here leaves them for the next run.
            withContext(Dispatchers.IO) { KasDuplicates.purgeOutboxFiles(oldEntries) }
            val entryUuids = oldEntries.map { it.uuid }
            db.withTransaction { purgeOutboxRows(entryUuids) }
        }
    }
}
