/*
 * Room table oo_ops of order operations keyed by string uuid, with sync status, retry count,
 * error, server invoice and coupon fields.
 */
package com.pelleria.app.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Composite index orders columns storeId, userId, status; coupon fields default to zero or empty.
 */
@Entity(tableName = "oo_ops", indices = [Index("storeId", "userId", "status"), Index("orderId")])
data class OoOpEntity(
    @PrimaryKey val uuid: String,
    val storeId: Long,
    val userId: Long,
    val orderId: Long,
    val kind: String,
    val target: String,
    val method: String,
    val paid: Double,
    val uniqueCode: Int,
    val proofPath: String?,
    val kasAmount: Double,
    val createdAtMs: Long,
    val status: String,
    val retry: Int,
    val lastError: String?,
    val serverInvoice: String?,
    val syncedAtMs: Long?,
    val couponId: Long = 0L,
    val couponCode: String = "",
    val couponDiscount: Double = 0.0,
)
