package com.pelleria.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelleria.app.domain.MethodTotal
import kotlinx.coroutines.flow.Flow

@Dao
interface OutboxDao {

    /**
     * A duplicate uuid throws instead of replacing, so the same checkout cannot be queued twice.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertTrx(t: OutboxEntity)

    @Insert
    suspend fun insertItems(list: List<OutboxItemEntity>)

    /**
     * Clears lastError; the syncedAtMs set here makes the row eligible for oldSynced once it is
     * older than the cutoff.
     */
    @Query("UPDATE checkout_outbox SET status='synced', invoice=:inv, serverTrxId=:trxId, appliedWarnings=:warn, lastError=NULL, syncedAtMs=:now WHERE uuid=:uuid")
    suspend fun markSynced(uuid: String, inv: String, trxId: Long?, warn: String, now: Long)

    /**
     * Review leaves the send queue and drops out of salesByMethod.
     */
    @Query("UPDATE checkout_outbox SET status='review', lastError=:err WHERE uuid=:uuid")
    suspend fun markReview(uuid: String, err: String)

    /**
     * Status 'retry' keeps the row in pendingBatch, so it is resent with the next batch.
     */
    @Query("UPDATE checkout_outbox SET retry=retry+1, status='retry', lastError=:err WHERE uuid=:uuid")
    suspend fun bumpRetry(uuid: String, err: String)

    @Query("SELECT COUNT(*) FROM checkout_outbox WHERE storeId=:storeId AND status IN ('pending','retry')")
    fun pendingCount(storeId: Long): Flow<Int>

    /** Transaksi yang perlu ditinjau (review/failed) per toko. */
    @Query("SELECT COUNT(*) FROM checkout_outbox WHERE storeId=:storeId AND status IN ('review','failed')")
    fun reviewCount(storeId: Long): Flow<Int>

    @Query("SELECT * FROM checkout_outbox WHERE storeId=:storeId ORDER BY createdAt DESC LIMIT :limit")
    fun recent(storeId: Long, limit: Int): Flow<List<OutboxEntity>>

    /**
     * Null when no row has this uuid.
     */
    @Query("SELECT * FROM checkout_outbox WHERE uuid=:uuid")
    suspend fun get(uuid: String): OutboxEntity?

    @Query("SELECT * FROM checkout_outbox_items WHERE outboxUuid=:uuid")
    suspend fun itemsOf(uuid: String): List<OutboxItemEntity>

    // ---- Batch sync: ambil banyak transaksi aktif sekaligus ----
    @Query("SELECT * FROM checkout_outbox WHERE storeId=:storeId AND userId=:userId AND status IN ('pending','retry') ORDER BY createdAt ASC LIMIT :limit")
    suspend fun pendingBatch(storeId: Long, userId: Long, limit: Int): List<OutboxEntity>

    // ── Laporan lokal (offline-first) ──
    // Hanya transaksi yang bukan review/failed.
    @Query("""SELECT payment_method AS method, COUNT(*) AS count, SUM(total) AS total
              FROM checkout_outbox
              WHERE storeId=:storeId AND createdAtMs BETWEEN :from AND :to
                AND status NOT IN ('review','failed')
              GROUP BY payment_method""")
    /**
     * BETWEEN includes both ends, so from=0, to=999 also counts a row at createdAtMs 999. Pending
     * and retry rows are included, so unsynced sales already show in the report.
     */
    fun salesByMethod(storeId: Long, from: Long, to: Long): Flow<List<MethodTotal>>

    @Query("""SELECT payment_method AS method, COUNT(*) AS count, SUM(total) AS total
              FROM checkout_outbox
              WHERE storeId=:storeId AND createdAtMs BETWEEN :from AND :to
                AND status NOT IN ('review','failed')
              GROUP BY payment_method""")
    /**
     * One-shot twin of salesByMethod; both queries have to stay identical or the totals diverge.
     */
    suspend fun salesByMethodOnce(storeId: Long, from: Long, to: Long): List<MethodTotal>

    /** Cari transaksi toko berdasarkan invoice/uuid sejak :from. */
    @Query("SELECT * FROM checkout_outbox WHERE storeId=:storeId AND createdAtMs >= :from AND (invoice LIKE :q OR uuid LIKE :q) ORDER BY createdAtMs DESC")
    fun searchSales(storeId: Long, q: String, from: Long): Flow<List<OutboxEntity>>

    /** Baris synced yang lebih lama dari :before. */
    @Query("SELECT * FROM checkout_outbox WHERE status='synced' AND syncedAtMs>0 AND syncedAtMs<:before")
    suspend fun oldSynced(before: Long): List<OutboxEntity>

    /**
     * An empty list deletes nothing.
     */
    @Query("DELETE FROM checkout_outbox WHERE uuid IN (:uuids)")
    suspend fun deleteTrx(uuids: List<String>)

    @Query("DELETE FROM checkout_outbox_items WHERE outboxUuid IN (:uuids)")
    suspend fun deleteItems(uuids: List<String>)

    /** Item dari transaksi toko ini yang masih menunggu sync. */
    @Query("SELECT * FROM checkout_outbox_items WHERE outboxUuid IN (SELECT uuid FROM checkout_outbox WHERE storeId=:storeId AND status IN ('pending','retry'))")
    fun pendingItems(storeId: Long): Flow<List<OutboxItemEntity>>

}
