/*
 * Rows of the Room table po_ops, keyed by a caller-supplied uuid and linked to items through
 * poUuid, carrying status, retry count, last error and server-returned fields.
 */
package com.pelleria.app.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index serves queries filtering store, user and status, or its leading columns;
 * trailing coupon and kasAmount fields default to zero or empty.
 */
@Entity(tableName = "po_ops", indices = [Index("storeId", "userId", "status"), Index("poUuid")])
data class PoOpEntity(
    @PrimaryKey val uuid: String,
    val storeId: Long,
    val userId: Long,
    val poUuid: String,
    val serverPoId: Long?,
    val kind: String,
    val method: String,
    val amount: Double,
    val paid: Double,
    val uniqueCode: Int,
    val proofPath: String?,
    val createdAtMs: Long,
    val status: String,
    val retry: Int,
    val lastError: String?,
    val serverInvoice: String?,
    val warnings: String?,
    val syncedAtMs: Long?,
    val kasAmount: Double = 0.0,
    val couponId: Long = 0L,
    val couponCode: String = "",
    val couponDiscount: Double = 0.0,
)
