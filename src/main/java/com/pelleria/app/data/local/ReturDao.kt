package com.pelleria.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelleria.app.domain.MethodTotal
import com.pelleria.app.domain.RefTotal
import com.pelleria.app.domain.ReturnedQty
import kotlinx.coroutines.flow.Flow

@Dao
interface ReturDao {

    /** Antrean sync retur (PK uuid). */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(r: ReturEntity)

    /**
     * IGNORE skips rows whose key already exists, so replaying the same insert adds nothing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertItems(list: List<ReturItemEntity>)

    @Query("SELECT * FROM retur_item_entity WHERE returUuid = :uuid")
    suspend fun itemsOf(uuid: String): List<ReturItemEntity>

    /** Batch pending (urut terlama) utk sync. */
    @Query(
        "SELECT * FROM retur_entity WHERE status = 'PENDING' AND storeId = :storeId " +
        "AND userId = :userId ORDER BY createdAtMs ASC LIMIT :limit"
    )
    /**
     * Matches status 'PENDING' exactly, unlike pendingCount, which also counts lowercase. Oldest
     * rows come first, so returns sync in creation order, at most limit rows per batch.
     */
    suspend fun pendingBatch(storeId: Long, userId: Long, limit: Int): List<ReturEntity>

    /** Jumlah pending — terima 'PENDING' & 'pending'. */
    @Query("SELECT COUNT(*) FROM retur_entity WHERE storeId = :storeId AND UPPER(status) = 'PENDING'")
    fun pendingCount(storeId: Long): Flow<Int>

    @Query("UPDATE retur_entity SET status='SYNCED', serverInvoice=:inv, serverTrxId=:trxId, " +
           "warnings=:warn, syncedAtMs=:now, lastError=NULL WHERE uuid=:uuid")
    /**
     * Clears lastError but leaves retry unchanged.
     */
    suspend fun markSynced(uuid: String, inv: String?, trxId: Long?, warn: String?, now: Long)

    /** Tandai retur perlu review. */
    @Query("UPDATE retur_entity SET status='NEEDS_REVIEW', lastError=:err WHERE uuid=:uuid")
    suspend fun markReview(uuid: String, err: String)

    /**
     * The CASE reads retry before the increment: a row at retry 4 stays PENDING and becomes 5,
     * while a row at retry 5 becomes FAILED with retry 6.
     */
    @Query("UPDATE retur_entity SET status = CASE WHEN retry >= 5 THEN 'FAILED' ELSE 'PENDING' END, " +
           "retry = retry + 1, lastError = :err WHERE uuid = :uuid")
    suspend fun bumpRetry(uuid: String, err: String)

    /** Total retur per method dalam rentang waktu. */
    @Query("SELECT method AS method, COUNT(*) AS cnt, COALESCE(SUM(total), 0) AS total FROM retur_entity " +
           "WHERE storeId = :storeId AND UPPER(status) != 'FAILED' " +
           "AND createdAtMs >= :from AND createdAtMs < :to GROUP BY method")
    /**
     * The range is half-open [from, to), so adjacent windows never count a retur twice. PENDING
     * and NEEDS_REVIEW rows are included in the totals.
     */
    fun byMethod(storeId: Long, from: Long, to: Long): Flow<List<MethodTotal>>

    /** Snapshot satu-kali dari byMethod. */
    @Query("SELECT method AS method, COUNT(*) AS cnt, COALESCE(SUM(total), 0) AS total FROM retur_entity " +
           "WHERE storeId = :storeId AND UPPER(status) != 'FAILED' " +
           "AND createdAtMs >= :from AND createdAtMs < :to GROUP BY method")
    suspend fun byMethodOnce(storeId: Long, from: Long, to: Long): List<MethodTotal>

    /** Qty yang sudah diretur per produk/varian atas transaksi asal (refUuid),
     *  tanpa retur berstatus FAILED atau PENDING. */
    @Query("SELECT ri.productId AS productId, ri.variantId AS variantId, COALESCE(SUM(ri.qty), 0) AS qty " +
           "FROM retur_item_entity ri JOIN retur_entity r ON r.uuid = ri.returUuid " +
           "WHERE r.refUuid = :refUuid AND UPPER(r.status) NOT IN ('FAILED', 'PENDING') " +
           "GROUP BY ri.productId, ri.variantId")
    /**
     * PENDING rows are left out here and counted by returnedQtyPending instead. SYNCED and
     * NEEDS_REVIEW rows count as already returned.
     */
    suspend fun returnedQty(refUuid: String): List<ReturnedQty>

    /** Qty retur yang masih PENDING per produk/varian atas transaksi asal (refUuid). */
    @Query("SELECT ri.productId AS productId, ri.variantId AS variantId, COALESCE(SUM(ri.qty), 0) AS qty " +
           "FROM retur_item_entity ri JOIN retur_entity r ON r.uuid = ri.returUuid " +
           "WHERE r.refUuid = :refUuid AND r.status = 'PENDING' " +
           "GROUP BY ri.productId, ri.variantId")
    suspend fun returnedQtyPending(refUuid: String): List<ReturnedQty>

    /** Total retur per transaksi asal (refUuid), tanpa retur FAILED; pending = yang masih PENDING. */
    @Query("SELECT refUuid AS refUuid, COALESCE(SUM(total), 0) AS total, " +
           "COALESCE(SUM(CASE WHEN status = 'PENDING' THEN total ELSE 0 END), 0) AS pending " +
           "FROM retur_entity " +
           "WHERE storeId = :storeId AND refUuid IS NOT NULL AND UPPER(status) != 'FAILED' " +
           "GROUP BY refUuid")
    fun totalsByRef(storeId: Long): Flow<List<RefTotal>>

    /** Riwayat retur terbaru (utk layar Riwayat). */
    @Query("SELECT * FROM retur_entity WHERE storeId = :storeId ORDER BY createdAtMs DESC LIMIT :limit")
    fun recent(storeId: Long, limit: Int): Flow<List<ReturEntity>>

    /** Jumlah retur berstatus NEEDS_REVIEW. */
    @Query("SELECT COUNT(*) FROM retur_entity WHERE storeId = :storeId AND status = 'NEEDS_REVIEW'")
    fun reviewCount(storeId: Long): Flow<Int>

    /** Item retur yg BELUM masuk stok lokal (returnya masih PENDING) di toko ini. */
    @Query("SELECT i.* FROM retur_item_entity i JOIN retur_entity r ON r.uuid = i.returUuid " +
           "WHERE r.storeId = :storeId AND r.status = 'PENDING'")
    /**
     * The Flow re-emits when either table changes, so items drop out once their retur leaves
     * PENDING (markStockApplied or markSynced).
     */
    fun pendingStockItems(storeId: Long): Flow<List<ReturItemEntity>>

    /** Uuid retur tersinkron sebelum :before, utk dibersihkan. */
    @Query("SELECT uuid FROM retur_entity WHERE status = 'SYNCED' AND syncedAtMs < :before")
    suspend fun oldSynced(before: Long): List<String>

    /**
     * Removes only parent rows; their items are deleted through deleteItems with the same uuids.
     */
    @Query("DELETE FROM retur_entity WHERE uuid IN (:uuids)")
    suspend fun deleteRetur(uuids: List<String>)

    @Query("DELETE FROM retur_item_entity WHERE returUuid IN (:uuids)")
    suspend fun deleteItems(uuids: List<String>)

    /** Tandai item retur [returUuid] sudah masuk stok lokal. */
    // No column records this per item: the retur leaves PENDING (the server accepted it), in the
    // same transaction as the restock, which is what takes its items out of pendingStockItems.
    @Query("UPDATE retur_entity SET status = 'SYNCED' WHERE uuid = :returUuid")
    suspend fun markStockApplied(returUuid: String)
}
