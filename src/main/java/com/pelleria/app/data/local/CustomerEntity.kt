/*
 * Holds customer rows under a string key, each tied to a store.
 */
package com.pelleria.app.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The storeId index backs the per-store filter in CustomerDao.search.
 */
@Entity(tableName = "customers", indices = [Index("storeId")])
data class CustomerEntity(
    @PrimaryKey val key: String,
    val storeId: Long,
    val name: String,
    val phone: String,
    val updatedAtMs: Long,
)
