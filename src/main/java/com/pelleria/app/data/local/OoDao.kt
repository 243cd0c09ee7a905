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

    @Query("SELECT * FROM oo_items WHERE orderUuid = :id")
    suspend fun itemsOf(id: Long): List<OoItemEntity>

    @Query("SELECT * FROM oo_items WHERE orderUuid = :id")
    fun observeItems(id: Long): Flow<List<OoItemEntity>>

    @Query("DELETE FROM oo_items WHERE orderUuid = :id")
    suspend fun deleteItemsOf(id: Long)

    @Query("SELECT * FROM oo_orders WHERE uuid = :id LIMIT 1")
    suspend fun get(id: Long): OoEntity?

    @Query("SELECT * FROM oo_orders WHERE uuid = :id LIMIT 1")
    fun observe(id: Long): Flow<OoEntity?>

    /**
     * An order is listed only when none of its sync ops is in a state other than APPLIED, so
     * orders with outstanding ops wait.
     */
    @Query(
        "SELECT uuid FROM oo_orders WHERE storeId = :storeId AND state = 'PENDING_SYNC' " +
        "AND uuid NOT IN (SELECT DISTINCT orderUuid FROM sync_ops WHERE state <> 'APPLIED') " +
        "ORDER BY createdAtMs"
    )
    fun pendingOrderIds(storeId: Long): Flow<List<Long>>

    /**
     * Unlike pendingOrderIds, this also skips orders with a recorded error or a retry time above
     * zero.
     */
    @Query(
        "SELECT uuid FROM oo_orders WHERE storeId = :storeId AND state = 'PENDING_SYNC' " +
        "AND uuid NOT IN (SELECT DISTINCT orderUuid FROM sync_ops WHERE state <> 'APPLIED') " +
        "AND lastError IS NULL AND nextRetryAtMs <= 0 ORDER BY createdAtMs"
    )
    suspend fun pendingOrderIdsOnce(storeId: Long): List<Long>

    @Query(
        "SELECT * FROM oo_items WHERE orderUuid IN (SELECT uuid FROM oo_orders WHERE storeId = :storeId) " +
        "AND itemState = 'NONE' ORDER BY menuName"
    )
    fun pendingCompleteItems(storeId: Long): Flow<List<OoItemEntity>>

    /**
     * Order yang punya op COMPLETE_ITEM berstatus REJECTED untuk salah satu itemnya.
     */
    @Query(
        "SELECT DISTINCT i.orderUuid FROM oo_items i " +
        "JOIN sync_ops o ON o.orderUuid = i.orderUuid " +
        "JOIN oo_orders h ON h.uuid = i.orderUuid " +
        "WHERE h.storeId = :storeId " +
        "AND o.itemUuid = i.uuid " +
        "AND o.opType = 'COMPLETE_ITEM' AND o.state = 'REJECTED' " +
        "ORDER BY o.createdAtMs DESC"
    )
    fun reviewOrderIds(storeId: Long): Flow<List<Long>>

    /**
     * Counts rejected op and item pairs, not orders, so it can exceed the size of reviewOrderIds.
     */
    @Query(
        "SELECT COUNT(*) FROM oo_items i " +
        "JOIN sync_ops o ON o.orderUuid = i.orderUuid AND o.itemUuid = i.uuid " +
        "JOIN oo_orders h ON h.uuid = i.orderUuid " +
        "WHERE h.storeId = :storeId " +
        "AND o.opType = 'COMPLETE_ITEM' AND o.state = 'REJECTED'"
    )
    fun reviewCount(storeId: Long): Flow<Int>

    @Query(
        "SELECT COUNT(*) FROM oo_orders WHERE storeId = :storeId AND state = 'PENDING_SYNC' AND " +
        "uuid NOT IN (SELECT DISTINCT orderUuid FROM sync_ops WHERE state <> 'APPLIED')"
    )
    fun pendingCount(storeId: Long): Flow<Int>

    /**
     * Ops with a null orderUuid belong to no order, so they pass the store filter; the oldest come
     * first, capped at limit.
     */
    @Query(
        "SELECT * FROM sync_ops WHERE state IN ('PENDING','RETRY') AND " +
        "userId = :userId AND " +
        "(orderUuid IS NULL OR orderUuid IN (SELECT uuid FROM oo_orders WHERE storeId = :storeId)) " +
        "ORDER BY createdAtMs LIMIT :limit"
    )
    suspend fun pendingOps(storeId: Long, userId: Long, limit: Int): List<OoOpEntity>

    @Query("SELECT * FROM sync_ops WHERE orderUuid = :orderId ORDER BY createdAtMs")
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
     * Resets the retry counter, error and retry time so an applied op carries no failure state.
     */
    @Query("UPDATE sync_ops SET state = 'APPLIED', appliedInvoice = :inv, bumpRetry = 0, lastError = NULL, nextRetryAtMs = 0, updatedAtMs = :now WHERE uuid = :uuid")
    suspend fun markSynced(uuid: String, inv: String, now: Long)

    /**
     * Only the counter and error change; nextRetryAtMs is left as it was.
     */
    @Query("UPDATE sync_ops SET state = 'RETRY', bumpRetry = bumpRetry + 1, lastError = :err WHERE uuid = :uuid")
    suspend fun bumpRetry(uuid: String, err: String)

    @Query("UPDATE sync_ops SET state = 'REJECTED', lastError = :err WHERE uuid = :uuid")
    suspend fun markReview(uuid: String, err: String)

    @Query("SELECT * FROM oo_orders WHERE storeId = :storeId ORDER BY createdAtMs DESC LIMIT 100")
    fun recent(storeId: Long): Flow<List<OoEntity>>

    // ---- Penghapusan batch. ----
    @Query("DELETE FROM sync_ops WHERE orderUuid IN (:ids)")
    suspend fun deleteOps(ids: List<Long>)

    @Query("DELETE FROM oo_items WHERE orderUuid IN (:ids)")
    suspend fun deleteItems(ids: List<Long>)

    @Query("DELETE FROM oo_orders WHERE uuid IN (:ids)")
    suspend fun deleteOrders(ids: List<Long>)

    /** Kandidat retensi: order FINAL (CLOSED/CANCELLED) yg diubah sebelum [before]. */
    @Query(
        "SELECT uuid FROM oo_orders WHERE state IN ('CLOSED','CANCELLED') AND updatedAtMs < :before LIMIT 500"
    )
    /**
     * Returns at most 500 ids per call, so older final orders can remain until later calls.
     */
    suspend fun oldFinal(before: Long): List<Long>

    /** Kandidat bersihkan foto: op APPLIED yg di-sync sebelum [before] & masih ada pathnya. */
    @Query(
        "SELECT * FROM sync_ops WHERE state = 'APPLIED' AND syncedAtMs < :before " +
        "AND proofPath IS NOT NULL LIMIT 500"
    )
    suspend fun oldSyncedWithProof(before: Long): List<OoOpEntity>

    /** Kosongkan referensi path proof. */
    @Query(
        "UPDATE sync_ops SET proofPath = NULL WHERE uuid IN (:uuids)"
    )
    /**
     * Once cleared, these ops no longer match oldSyncedWithProof.
     */
    suspend fun clearProofPaths(uuids: List<String>)

    /**
     * Rekap pembayaran order FINAL yg diterima [from,to), dikelompokkan per metode.
     */
    @Query(
        "SELECT paymentMethod, SUM(amountPaid) AS total, COUNT(DISTINCT invoiceId) AS invoices " +
        "FROM oo_orders WHERE state IN ('CLOSED','CANCELLED') " +
        "AND invoiceId != '' AND arrivedAtMs >= :from AND arrivedAtMs < :to " +
        "AND storeId = :storeId " +
        "GROUP BY paymentMethod ORDER BY total DESC"
    )
    /**
     * The range is half-open: with midnight bounds, an order arriving exactly at midnight counts
     * in the next day only. Orders without an invoiceId are excluded.
     */
    fun receiptsByMethod(storeId: Long, from: Long, to: Long): Flow<List<MethodTotal>>

    @Query(
        "SELECT paymentMethod, SUM(amountPaid) AS total, COUNT(DISTINCT invoiceId) AS invoices " +
        "FROM oo_orders WHERE state IN ('CLOSED','CANCELLED') " +
        "AND invoiceId != '' AND arrivedAtMs >= :from AND arrivedAtMs < :to " +
        "AND storeId = :storeId " +
        "GROUP BY paymentMethod ORDER BY total DESC"
    )
    suspend fun receiptsByMethodOnce(storeId: Long, from: Long, to: Long): List<MethodTotal>
}
