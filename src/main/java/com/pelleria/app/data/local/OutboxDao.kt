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
    @Query("UPDATE outbox SET status='SYNCED', serverInvoice=:inv, serverTrxId=:trxId, warnings=:warn, lastError=NULL, syncedAtMs=:now WHERE uuid=:uuid")
    suspend fun markSynced(uuid: String, inv: String?, trxId: Long?, warn: String?, now: Long)

    /**
     * Review leaves the send queue and drops out of salesByMethod.
     */
    @Query("UPDATE outbox SET status='REVIEW', lastError=:err WHERE uuid=:uuid")
    suspend fun markReview(uuid: String, err: String)

    /**
     * Status stays PENDING, which keeps the row in pendingBatch, so it is resent with the next batch.
     */
    @Query("UPDATE outbox SET retry=retry+1, lastError=:err WHERE uuid=:uuid")
    suspend fun bumpRetry(uuid: String, err: String)

    @Query("SELECT COUNT(*) FROM outbox WHERE storeId=:storeId AND status IN ('PENDING')")
    fun pendingCount(storeId: Long): Flow<Int>

    /** Transaksi yang perlu ditinjau (review) per toko. */
    @Query("SELECT COUNT(*) FROM outbox WHERE storeId=:storeId AND status IN ('REVIEW')")
    fun reviewCount(storeId: Long): Flow<Int>

    @Query("SELECT * FROM outbox WHERE storeId=:storeId ORDER BY createdAtMs DESC LIMIT :limit")
    fun recent(storeId: Long, limit: Int): Flow<List<OutboxEntity>>

    /**
     * Null when no row has this uuid.
     */
    @Query("SELECT * FROM outbox WHERE uuid=:uuid")
    suspend fun get(uuid: String): OutboxEntity?

    @Query("SELECT * FROM outbox_items WHERE trxUuid=:uuid")
    suspend fun itemsOf(uuid: String): List<OutboxItemEntity>

    // ---- Batch sync: ambil banyak transaksi aktif sekaligus ----
    @Query("SELECT * FROM outbox WHERE storeId=:storeId AND userId=:userId AND status IN ('PENDING') ORDER BY createdAtMs ASC LIMIT :limit")
    suspend fun pendingBatch(storeId: Long, userId: Long, limit: Int): List<OutboxEntity>

    // ── Laporan lokal (offline-first) ──
    // Semua status ikut dihitung, termasuk review (sama dengan OutboxDao_Impl).
    @Query("""SELECT method AS method, COUNT(*) AS cnt, COALESCE(SUM(total), 0) AS total
              FROM outbox
              WHERE storeId=:storeId AND createdAtMs BETWEEN :from AND :to
              GROUP BY method""")
    /**
     * BETWEEN includes both ends, so from=0, to=999 also counts a row at createdAtMs 999. Pending
     * and review rows are included, so unsynced sales already show in the report.
     */
    fun salesByMethod(storeId: Long, from: Long, to: Long): Flow<List<MethodTotal>>

    @Query("""SELECT method AS method, COUNT(*) AS cnt, COALESCE(SUM(total), 0) AS total
              FROM outbox
              WHERE storeId=:storeId AND createdAtMs BETWEEN :from AND :to
              GROUP BY method""")
    /**
     * One-shot twin of salesByMethod; both queries have to stay identical or the totals diverge.
     */
    suspend fun salesByMethodOnce(storeId: Long, from: Long, to: Long): List<MethodTotal>

    /** Cari transaksi toko (bukan review) berdasarkan invoice lokal/server sejak :from. */
    @Query("SELECT * FROM outbox WHERE storeId=:storeId AND status != 'REVIEW' AND createdAtMs >= :from AND (invoiceNo LIKE :q OR IFNULL(serverInvoice, '') LIKE :q) ORDER BY createdAtMs DESC LIMIT 50")
    fun searchSales(storeId: Long, q: String, from: Long): Flow<List<OutboxEntity>>

    /** Baris synced yang lebih lama dari :before. */
    @Query("SELECT * FROM outbox WHERE status='SYNCED' AND syncedAtMs>0 AND syncedAtMs<:before")
    suspend fun oldSynced(before: Long): List<OutboxEntity>

    /**
     * An empty list deletes nothing.
     */
    @Query("DELETE FROM outbox WHERE uuid IN (:uuids)")
    suspend fun deleteTrx(uuids: List<String>)

    @Query("DELETE FROM outbox_items WHERE trxUuid IN (:uuids)")
    suspend fun deleteItems(uuids: List<String>)

    /** Item dari transaksi toko ini yang masih menunggu sync. */
    @Query("SELECT * FROM outbox_items WHERE trxUuid IN (SELECT uuid FROM outbox WHERE storeId=:storeId AND status IN ('PENDING'))")
    fun pendingItems(storeId: Long): Flow<List<OutboxItemEntity>>

}
