/*
 * Reads and writes customer rows: a per-store search that streams its results, plus single and
 * batch upserts.
 */
package com.pelleria.app.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomerDao {
    @Query("""
        SELECT * FROM customers
        WHERE storeId = :storeId AND (name LIKE :like OR phone LIKE :likePhone)
        ORDER BY name
    """)
    /**
     * Callers build both LIKE patterns, including wildcards; a row matches if its name or phone
     * fits, sorted by name.
     */
    fun search(storeId: Long, like: String, likePhone: String): Flow<List<CustomerEntity>>

    @Upsert
    suspend fun upsert(c: CustomerEntity)

    @Upsert
    suspend fun upsertAll(list: List<CustomerEntity>)
}
