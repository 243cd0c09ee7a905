package com.pelleria.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import com.pelleria.app.domain.MethodTotal
import kotlinx.coroutines.flow.Flow

@Dao
interface PoDao {
    @Upsert suspend fun upsert(po: PoEntity)
    /**
     * Changes only an existing row; a PO whose uuid is not stored yet stays unsaved.
     */
    @Update suspend fun update(po: PoEntity)
    @Query("SELECT * FROM pos WHERE uuid=:uuid") suspend fun get(uuid: String): PoEntity?
    @Query("SELECT * FROM pos WHERE uuid=:uuid") fun observe(uuid: String): Flow<PoEntity?>

    /**
     * A conflicting item row is replaced, so saving the same items again does not fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertItems(list: List<PoItemEntity>)
    @Query("SELECT * FROM po_items WHERE poUuid=:uuid") suspend fun itemsOf(uuid: String): List<PoItemEntity>
    @Query("SELECT * FROM po_items WHERE poUuid=:uuid") fun observeItems(uuid: String): Flow<List<PoItemEntity>>

    /**
     * The default abort strategy applies, so inserting an op with an existing key throws.
     */
    @Insert suspend fun insertOp(op: PoOpEntity)

    @Query("SELECT * FROM po_ops WHERE poUuid=:poUuid ORDER BY createdAtMs") fun opsOf(poUuid: String): Flow<List<PoOpEntity>>

    /**
     * The warning is stored in lastError even on success, and retry is left unchanged.
     */
    @Query("UPDATE po_ops SET status='SYNCED', serverInvoice=:inv, lastError=:warn, syncedAtMs=:now WHERE uuid=:uuid")
    suspend fun markSynced(uuid: String, inv: String?, warn: String?, now: Long)
    @Query("UPDATE po_ops SET status='REVIEW', lastError=:err WHERE uuid=:uuid") suspend fun markReview(uuid: String, err: String)
    /**
     * Status is not touched, so a PENDING op stays eligible for pendingOps.
     */
    @Query("UPDATE po_ops SET retry = retry + 1, lastError=:err WHERE uuid=:uuid") suspend fun bumpRetry(uuid: String, err: String)

    @Query("UPDATE pos SET serverId=:serverId, poNo=:poNo WHERE uuid=:uuid") suspend fun setServerRef(uuid: String, serverId: Long, poNo: String)

    @Query("SELECT * FROM pos WHERE storeId=:storeId ORDER BY updatedAtMs DESC LIMIT :limit")
    fun recent(storeId: Long, limit: Int): Flow<List<PoEntity>>

    /**
     * Only items of POs still open (PoStatus.isOpen), neither completed, picked_up nor cancelled.
     */
    @Query("""SELECT po_items.* FROM po_items JOIN pos ON pos.uuid = po_items.poUuid
              WHERE pos.storeId = :storeId AND pos.status NOT IN ('completed','picked_up','cancelled')
              ORDER BY po_items.productId, po_items.name""")
    fun pendingPickupItems(storeId: Long): Flow<List<PoItemEntity>>

    /**
     * Counts POs, not ops, that still have a PENDING op (not yet sent), like reviewCount.
     */
    @Query("SELECT COUNT(DISTINCT poUuid) FROM po_ops WHERE storeId=:storeId AND status='PENDING'")
    fun pendingCount(storeId: Long): Flow<Int>

    @Query("DELETE FROM po_items WHERE poUuid=:uuid") suspend fun deleteItemsOf(uuid: String)
    @Query("DELETE FROM po_ops WHERE poUuid=:poUuid") suspend fun deleteOpsOf(poUuid: String)
    @Query("DELETE FROM pos WHERE uuid=:uuid") suspend fun deletePo(uuid: String)
    @Query("DELETE FROM po_ops WHERE poUuid IN (:uuids)") suspend fun deleteOps(uuids: List<String>)
    @Query("DELETE FROM po_items WHERE poUuid IN (:uuids)") suspend fun deleteItems(uuids: List<String>)
    @Query("DELETE FROM pos WHERE uuid IN (:uuids)") suspend fun deletePos(uuids: List<String>)

    /**
     * Unlike setServerRef, poNo is left as it is.
     */
    @Query("UPDATE pos SET serverId=:serverId WHERE uuid=:uuid") suspend fun setServerId(uuid: String, serverId: Long)

    /** Ops PENDING milik toko dan pengguna, urut waktu dibuat. */
    @Query("""SELECT * FROM po_ops WHERE storeId=:storeId AND userId=:userId AND status='PENDING'
              ORDER BY createdAtMs LIMIT :limit""")
    /**
     * REVIEW and SYNCED ops are skipped, and limit caps one batch.
     */
    suspend fun pendingOps(storeId: Long, userId: Long, limit: Int): List<PoOpEntity>

    /**
     * Only PENDING ops count: once every op of a PO is SYNCED it is no longer listed.
     */
    @Query("SELECT DISTINCT poUuid FROM po_ops WHERE storeId=:storeId AND status IN ('PENDING')")
    suspend fun pendingPoUuidsOnce(storeId: Long): List<String>

    @Query("SELECT DISTINCT poUuid FROM po_ops WHERE storeId=:storeId AND status IN ('PENDING')")
    fun pendingPoUuids(storeId: Long): Flow<List<String>>

    /** PO yang punya op REVIEW. */
    @Query("SELECT DISTINCT poUuid FROM po_ops WHERE storeId=:storeId AND status='REVIEW'")
    fun reviewPoUuids(storeId: Long): Flow<List<String>>

    /**
     * Counts POs, not ops, so three review ops on one PO count as 1.
     */
    @Query("SELECT COUNT(DISTINCT poUuid) FROM po_ops WHERE storeId=:storeId AND status='REVIEW'")
    fun reviewCount(storeId: Long): Flow<Int>

    /** Op create PO yang belum di-sync. */
    @Query("""SELECT * FROM po_ops WHERE poUuid=:poUuid AND kind='create'
              AND status!='SYNCED' AND method!='' ORDER BY createdAtMs LIMIT 1""")
    /**
     * Returns the oldest unsynced create op that has a method, or null if there is none.
     */
    suspend fun createOpOf(poUuid: String): PoOpEntity?

    /** Total penerimaan (DP + pelunasan, kasAmount) per metode dalam rentang waktu. */
    @Query("SELECT method AS method, COUNT(*) AS cnt, SUM(kasAmount) AS total FROM po_ops WHERE storeId=:storeId AND kind IN ('create','pay') AND kasAmount>0 AND createdAtMs>=:from AND createdAtMs<:to AND method!='' GROUP BY method")
    suspend fun receiptsByMethodOnce(storeId: Long, from: Long, to: Long): List<MethodTotal>

    /**
     * from is inclusive and to exclusive, so back-to-back windows never count an op twice.
     */
    @Query("SELECT method AS method, COUNT(*) AS cnt, SUM(kasAmount) AS total FROM po_ops WHERE storeId=:storeId AND kind IN ('create','pay') AND kasAmount>0 AND createdAtMs>=:from AND createdAtMs<:to AND method!='' GROUP BY method")
    fun receiptsByMethod(storeId: Long, from: Long, to: Long): Flow<List<MethodTotal>>

    /** Set invoiceNo PO secara paksa. */
    @Query("UPDATE pos SET invoiceNo=:invoiceNo WHERE uuid=:uuid")
    suspend fun forceInvoice(uuid: String, invoiceNo: String)

    /** Isi invoiceNo hanya bila masih kosong. */
    @Query("UPDATE pos SET invoiceNo=:invoiceNo WHERE uuid=:uuid AND invoiceNo=''")
    suspend fun setInvoice(uuid: String, invoiceNo: String)

    /** UUID PO yang sudah selesai/dibatalkan dan terakhir diubah sebelum [before]. */
    @Query("SELECT uuid FROM pos WHERE status IN ('picked_up','cancelled') AND updatedAtMs < :before")
    suspend fun oldFinal(before: Long): List<String>

    /** Ops SYNCED yang masih menyimpan path bukti dan dibuat sebelum [before]. */
    @Query("SELECT * FROM po_ops WHERE status='SYNCED' AND proofPath != '' AND createdAtMs < :before")
    suspend fun oldSyncedWithProof(before: Long): List<PoOpEntity>

    @Query("SELECT proofPath FROM po_ops WHERE poUuid=:poUuid AND proofPath != ''")
    suspend fun proofPathsOf(poUuid: String): List<String>

    /**
     * Only the stored paths are blanked; the files are not removed here.
     */
    @Query("UPDATE po_ops SET proofPath='' WHERE uuid IN (:uuids)")
    suspend fun clearProofPaths(uuids: List<String>)
}
