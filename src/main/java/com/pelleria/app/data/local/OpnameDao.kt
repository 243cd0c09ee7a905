/*
 * Room access to a local queue of stock-opname sessions and their counted items. Rows are added
 * with insert and insertItems, read in batches with pendingBatch and itemsOf, and then moved on by
 * markSynced, markReview or bumpRetry. The status string on each row decides which of the queries
 * here can see it.
 */
package com.pelleria.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OpnameDao {
    // ─── Antrian sync ─────────────────────────────────────────────────────
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insert(o: OpnameEntity)
    /**
     * Insert the parent session first. opnameUuid is a foreign key to opname_outbox.uuid, so an
     * item without its session fails.
     */
    @Insert suspend fun insertItems(list: List<OpnameItemEntity>)

    /**
     * Returns the oldest sessions first, sorted by the createdAt text column. For example,
     * limit=20 returns at most 20 queued sessions for this store and user.
     */
    @Query("SELECT * FROM opname_outbox WHERE status IN ('PENDING','retry') AND storeId=:storeId AND userId=:userId ORDER BY createdAt ASC LIMIT :limit")
    suspend fun pendingBatch(storeId: Long, userId: Long, limit: Int): List<OpnameEntity>

    @Query("SELECT * FROM opname_items WHERE opnameUuid=:uuid")
    suspend fun itemsOf(uuid: String): List<OpnameItemEntity>

    @Query("SELECT * FROM opname_outbox WHERE storeId=:storeId ORDER BY createdAt DESC LIMIT :limit")
    fun recent(storeId: Long, limit: Int): Flow<List<OpnameEntity>>

    @Query("SELECT COUNT(*) FROM opname_outbox WHERE status IN ('PENDING','retry') AND storeId=:storeId")
    fun pendingCount(storeId: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM opname_outbox WHERE status IN ('review','failed') AND storeId=:storeId")
    fun reviewCount(storeId: Long): Flow<Int>

    /**
     * Clears lastError and stores the applied count and the sync time. oldSynced later compares
     * against the syncedAtMs written here.
     */
    @Query("UPDATE opname_outbox SET status='synced', appliedCount=:n, warnings=:warn, lastError=NULL, syncedAtMs=:now WHERE uuid=:uuid")
    suspend fun markSynced(uuid: String, n: Int, warn: String?, now: Long)

    /**
     * A row marked 'review' drops out of pendingBatch and pendingCount and is counted by
     * reviewCount instead.
     */
    @Query("UPDATE opname_outbox SET status='review', lastError=:err WHERE uuid=:uuid")
    suspend fun markReview(uuid: String, err: String)

    /**
     * Setting status to 'retry' keeps the session matched by pendingBatch, so it is resent. The
     * retry column counts attempts, for example 0 becomes 1 after the first failure.
     */
    @Query("UPDATE opname_outbox SET retry=retry+1, status='retry', lastError=:err WHERE uuid=:uuid")
    suspend fun bumpRetry(uuid: String, err: String)

    /**
     * opname_items references this table with ON DELETE CASCADE, so deleting sessions also deletes
     * their items.
     */
    @Query("DELETE FROM opname_outbox WHERE uuid IN (:uuids)")
    suspend fun deleteOpname(uuids: List<String>)

    @Query("DELETE FROM opname_items WHERE opnameUuid IN (:uuids)")
    suspend fun deleteItems(uuids: List<String>)

    /** Item dari opname toko ini yang masih menunggu sync. */
    @Query("SELECT i.* FROM opname_items i INNER JOIN opname_outbox o ON o.uuid = i.opnameUuid WHERE o.storeId=:storeId AND o.status IN ('PENDING','retry')")
    fun pendingItems(storeId: Long): Flow<List<OpnameItemEntity>>

    /**
     * Targets one item by its generated id. The before and after values may be null, but the diff
     * must not be.
     */
    @Query("UPDATE opname_items SET resultStatus=:st, resultBefore=:b, resultAfter=:a, resultDiff=:d WHERE id=:id")
    suspend fun setItemResult(id: Long, st: String, b: Int?, a: Int?, d: Int)

    /** uuid opname synced yang lebih lama dari :before. */
    @Query("SELECT uuid FROM opname_outbox WHERE status='synced' AND syncedAtMs>0 AND syncedAtMs<:before")
    suspend fun oldSynced(before: Long): List<String>
}
