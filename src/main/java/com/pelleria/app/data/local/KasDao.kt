package com.pelleria.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** DAO sesi + entri Laporan Kas (offline-first). */
@Dao
interface KasDao {
    /**
     * A duplicate uuid throws a constraint exception instead of overwriting the stored session.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertSession(s: KasSessionEntity)

    /**
     * A duplicate uuid is skipped silently and the stored row is left unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertSessionIgnore(s: KasSessionEntity)

    /**
     * Rows are matched by the uuid primary key. If the uuid is not stored, nothing changes and
     * nothing is thrown.
     */
    @Update
    suspend fun updateSession(s: KasSessionEntity)

    @Query("SELECT * FROM kas_sessions WHERE uuid = :uuid")
    suspend fun get(uuid: String): KasSessionEntity?

    /** Sesi OPEN untuk toko ini. */
    @Query("SELECT * FROM kas_sessions WHERE storeId = :storeId AND status = 'OPEN' LIMIT 1")
    fun active(storeId: Long): Flow<KasSessionEntity?>

    /**
     * LIMIT 1 has no ORDER BY, so when several OPEN sessions exist the row returned is not fixed.
     * openOthers lists the extras.
     */
    @Query("SELECT * FROM kas_sessions WHERE storeId = :storeId AND status = 'OPEN' LIMIT 1")
    suspend fun activeOnce(storeId: Long): KasSessionEntity?

    /** Sesi closed paling terbaru (closedAtMs tertinggi) di toko ini. */
    @Query("SELECT * FROM kas_sessions WHERE storeId = :storeId AND status = 'CLOSED' ORDER BY closedAtMs DESC LIMIT 1")
    fun lastClosed(storeId: Long): Flow<KasSessionEntity?>

    /** Sesi dirty (belum tersinkron), paling lama dulu. */
    @Query("SELECT * FROM kas_sessions WHERE storeId = :storeId AND dirty = 1 ORDER BY openedAtMs ASC LIMIT :limit")
    suspend fun dirty(storeId: Long, limit: Int): List<KasSessionEntity>

    /** Jumlah sesi dirty — COUNT reaktif, bukan materialisasi daftar. */
    @Query("SELECT COUNT(*) FROM kas_sessions WHERE storeId = :storeId AND dirty = 1")
    fun dirtyCount(storeId: Long): Flow<Int>

    /** Tandai sesi tersinkron; serverSessionId lama dipertahankan bila [sid] null. */
    @Query("UPDATE kas_sessions SET dirty = 0, lastError = NULL, rev = :rev, serverSessionId = COALESCE(:sid, serverSessionId), syncedAtMs = :now WHERE uuid = :uuid")
    suspend fun markSynced(uuid: String, rev: Int, sid: Long?, now: Long)

    /**
     * dirty is left as it is, so the session is still returned by dirty() and will be tried again.
     */
    @Query("UPDATE kas_sessions SET lastError = :err WHERE uuid = :uuid")
    suspend fun markError(uuid: String, err: String)

    /** Sesi ditolak server: berhenti dicoba ulang, simpan alasannya. */
    @Query("UPDATE kas_sessions SET dirty = 0, lastError = :err WHERE uuid = :uuid")
    suspend fun markRejected(uuid: String, err: String)

    /** Conflict → abaikan (idempotent per uuid entri). */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertEntryIgnore(e: KasEntryEntity)

    /** Entri milik sesi lokal. */
    @Query("SELECT * FROM kas_entries WHERE sessionUuid = :uuid ORDER BY createdAtMs ASC")
    fun entries(uuid: String): Flow<List<KasEntryEntity>>

    /**
     * Entries with the same createdAtMs come back in no fixed order relative to each other.
     */
    @Query("SELECT * FROM kas_entries WHERE sessionUuid = :uuid ORDER BY createdAtMs ASC")
    suspend fun entriesOnce(uuid: String): List<KasEntryEntity>

    /** Pindahkan entri dari sesi [oldUuid] ke sesi [newUuid]. */
    @Query("UPDATE kas_entries SET sessionUuid = :newUuid WHERE sessionUuid = :oldUuid")
    suspend fun reparentEntries(oldUuid: String, newUuid: String)

    /**
     * This finds every OPEN session in the store except the one given. Example: sessions A and B
     * are both OPEN and A is kept, so only B is returned.
     */
    @Query("SELECT * FROM kas_sessions WHERE storeId = :storeId AND status = 'OPEN' AND uuid != :exceptUuid")
    suspend fun openOthers(storeId: Long, exceptUuid: String): List<KasSessionEntity>

    /**
     * Uses the default ABORT strategy, so a repeated entry uuid throws. insertEntryIgnore skips it
     * instead.
     */
    @Insert
    suspend fun insertEntry(e: KasEntryEntity)

    /**
     * An empty list deletes nothing. Call this alongside deleteSessions, because no cascade
     * removes the entries.
     */
    @Query("DELETE FROM kas_entries WHERE sessionUuid IN (:uuids)")
    suspend fun deleteEntriesOf(uuids: List<String>)

    @Query("DELETE FROM kas_sessions WHERE uuid IN (:uuids)")
    suspend fun deleteSessions(uuids: List<String>)

    /**
     * Only the session row is removed. Its entries stay unless deleteEntriesOf is also called.
     */
    @Query("DELETE FROM kas_sessions WHERE uuid = :uuid")
    suspend fun deleteSession(uuid: String)

    /** Sesi CLOSED yang sudah tersinkron (syncedAtMs set) & lebih lama dari [before] (epoch-ms). */
    @Query("SELECT uuid FROM kas_sessions WHERE status = 'CLOSED' AND syncedAtMs IS NOT NULL AND syncedAtMs < :before")
    suspend fun oldClosed(before: Long): List<String>
}
