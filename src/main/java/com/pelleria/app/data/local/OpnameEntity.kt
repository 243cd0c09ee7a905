package com.pelleria.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Antrian stock opname (sesi). uuid = PRIMARY KEY.
 */
@Entity(tableName = "opname_outbox")
data class OpnameEntity(
    @PrimaryKey val uuid: String,
    val storeId: Long,
    val userId: Long,
    val cashier: String,
    val notes: String,
    val createdAtMs: Long,
    val createdAt: String,
    val status: String,                      // PENDING | retry | synced | review
    val retry: Int,
    val lastError: String?,
    val appliedCount: Int,                   // diisi saat synced
    val warnings: String?,
    val syncedAtMs: Long?,
)
