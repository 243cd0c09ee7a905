package com.pelleria.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.pelleria.app.domain.MethodTotal
import kotlinx.coroutines.flow.Flow

@Dao
interface OoDao {
    /**
     * A duplicate key aborts and throws for the whole list.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertItems(list: List<OoItemEntity>)

    @Query("SELECT * FROM oo_items WHERE orderId = :id")
    suspend fun itemsOf(id: Long): List<OoItemEntity>

    @Query("SELECT * FROM oo_items WHERE orderId = :id")
    fun observeItems(id: Long): Flow<List<OoItemEntity>>

    @Query("DELETE FROM oo_items WHERE orderId = :id")
    suspend fun deleteItemsOf(id: Long)

    @Query("SELECT * FROM oo_orders WHERE id = :id LIMIT 1")
    suspend fun get(id: Long): OoEntity?

    @Query("SELECT * FROM oo_orders WHERE id = :id LIMIT 1")
    fun observe(id: Long): Flow<OoEntity?>

    /**
     * An order is listed while one of its ops is still PENDING (not yet sent), so a pull leaves
     * orders with outstanding ops alone.
     */
    @Query(
        "SELECT id FROM oo_orders WHERE storeId = :storeId " +
        "AND id IN (SELECT DISTINCT orderId FROM oo_ops WHERE status = 'PENDING') " +
        "ORDER BY createdAtMs"
    )
    fun pendingOrderIds(storeId: Long): Flow<List<Long>>

    /**
     * One-shot twin of pendingOrderIds.
     */
    @Query(
        "SELECT id FROM oo_orders WHERE storeId = :storeId " +
        "AND id IN (SELECT DISTINCT orderId FROM oo_ops WHERE status = 'PENDING') " +
        "ORDER BY createdAtMs"
    )
    suspend fun pendingOrderIdsOnce(storeId: Long): List<Long>

    @Query(
        "SELECT * FROM oo_items WHERE orderId IN (SELECT id FROM oo_orders WHERE storeId = :storeId " +
        "AND status NOT IN ('completed','cancelled')) ORDER BY name"
    )
    fun pendingCompleteItems(storeId: Long): Flow<List<OoItemEntity>>

    /**
     * Order yang punya op complete berstatus REVIEW (ditolak server).
     */
    @Query(
        "SELECT DISTINCT i.orderId FROM oo_items i " +
        "JOIN oo_ops o ON o.orderId = i.orderId " +
        "JOIN oo_orders h ON h.id = i.orderId " +
        "WHERE h.storeId = :storeId " +
        "AND o.kind = 'complete' AND o.status = 'REVIEW' " +
        "ORDER BY o.createdAtMs DESC"
    )
    fun reviewOrderIds(storeId: Long): Flow<List<Long>>

    /**
     * Counts rejected ops, not orders, so it can exceed the size of reviewOrderIds.
     */
    @Query(
        "SELECT COUNT(*) FROM oo_ops o " +
        "JOIN oo_orders h ON h.id = o.orderId " +
        "WHERE h.storeId = :storeId " +
        "AND o.kind = 'complete' AND o.status = 'REVIEW'"
    )
    fun reviewCount(storeId: Long): Flow<Int>

    @Query(
        "SELECT COUNT(*) FROM oo_orders WHERE storeId = :storeId AND " +
        "id IN (SELECT DISTINCT orderId FROM oo_ops WHERE status = 'PENDING')"
    )
    fun pendingCount(storeId: Long): Flow<Int>

    /**
     * Ops with a null orderId belong to no order, so they pass the store filter; the oldest come
     * first, capped at limit.
     */
    @Query(
        "SELECT * FROM oo_ops WHERE status IN ('PENDING') AND " +
        "userId = :userId AND " +
        "(orderId IS NULL OR orderId IN (SELECT id FROM oo_orders WHERE storeId = :storeId)) " +
        "ORDER BY createdAtMs LIMIT :limit"
    )
    suspend fun pendingOps(storeId: Long, userId: Long, limit: Int): List<OoOpEntity>

    @Query("SELECT * FROM oo_ops WHERE orderId = :orderId ORDER BY createdAtMs")
    fun opsOf(orderId: Long): Flow<List<OoOpEntity>>

    /**
     * A duplicate key is skipped silently, keeping the existing op and its state.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertOp(op: OoOpEntity)

    /**
     * REPLACE writes the whole row; no column of the old row survives.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(o: OoEntity)

    @Update
    suspend fun update(o: OoEntity)

    /**
     * Resets the retry counter and error so a synced op carries no failure state.
     */
    @Query("UPDATE oo_ops SET status = 'SYNCED', serverInvoice = :inv, retry = 0, lastError = NULL, syncedAtMs = :now WHERE uuid = :uuid")
    suspend fun markSynced(uuid: String, inv: String?, now: Long)

    /**
     * Only the counter and error change; the status stays PENDING.
     */
    @Query("UPDATE oo_ops SET retry = retry + 1, lastError = :err WHERE uuid = :uuid")
    suspend fun bumpRetry(uuid: String, err: String)

    @Query("UPDATE oo_ops SET status = 'REVIEW', lastError = :err WHERE uuid = :uuid")
    suspend fun markReview(uuid: String, err: String)

    @Query("SELECT * FROM oo_orders WHERE storeId = :storeId ORDER BY createdAtMs DESC LIMIT 100")
    fun recent(storeId: Long): Flow<List<OoEntity>>

    // ---- Penghapusan batch. ----
    @Query("DELETE FROM oo_ops WHERE orderId IN (:ids)")
    suspend fun deleteOps(ids: List<Long>)

    @Query("DELETE FROM oo_items WHERE orderId IN (:ids)")
    suspend fun deleteItems(ids: List<Long>)

    @Query("DELETE FROM oo_orders WHERE id IN (:ids)")
    suspend fun deleteOrders(ids: List<Long>)

    /** Kandidat retensi: order FINAL (completed/cancelled) yg diubah sebelum [before]. */
    @Query(
        "SELECT id FROM oo_orders WHERE status IN ('completed','cancelled') AND updatedAtMs < :before LIMIT 500"
    )
    /**
     * Returns at most 500 ids per call, so older final orders can remain until later calls.
     */
    suspend fun oldFinal(before: Long): List<Long>

    /** Kandidat bersihkan foto: op SYNCED yg di-sync sebelum [before] & masih ada pathnya. */
    @Query(
        "SELECT * FROM oo_ops WHERE status = 'SYNCED' AND syncedAtMs < :before " +
        "AND proofPath IS NOT NULL LIMIT 500"
    )
    suspend fun oldSyncedWithProof(before: Long): List<OoOpEntity>

    /** Kosongkan referensi path proof. */
    @Query(
        "UPDATE oo_ops SET proofPath = NULL WHERE uuid IN (:uuids)"
    )
    /**
     * Once cleared, these ops no longer match oldSyncedWithProof.
     */
    suspend fun clearProofPaths(uuids: List<String>)

    /**
     * Rekap pembayaran order (op complete, kasAmount) yg diterima [from,to), dikelompokkan per
     * metode.
     */
    @Query(
        "SELECT method AS method, SUM(kasAmount) AS total, COUNT(*) AS cnt " +
        "FROM oo_ops WHERE kind = 'complete' " +
        "AND kasAmount > 0 AND createdAtMs >= :from AND createdAtMs < :to " +
        "AND storeId = :storeId " +
        "GROUP BY method ORDER BY total DESC"
    )
    /**
     * The range is half-open: with midnight bounds, a payment recorded exactly at midnight counts
     * in the next day only. Ops with no kasAmount are excluded.
     */
    fun receiptsByMethod(storeId: Long, from: Long, to: Long): Flow<List<MethodTotal>>

    @Query(
        "SELECT method AS method, SUM(kasAmount) AS total, COUNT(*) AS cnt " +
        "FROM oo_ops WHERE kind = 'complete' " +
        "AND kasAmount > 0 AND createdAtMs >= :from AND createdAtMs < :to " +
        "AND storeId = :storeId " +
        "GROUP BY method ORDER BY total DESC"
    )
    suspend fun receiptsByMethodOnce(storeId: Long, from: Long, to: Long): List<MethodTotal>
}
