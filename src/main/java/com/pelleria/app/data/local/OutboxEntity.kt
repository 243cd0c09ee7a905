package com.pelleria.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Transaction queued offline, together with its sync state.
 */
@Entity(tableName = "outbox")
data class OutboxEntity(
    @PrimaryKey val uuid: String,
    val storeId: Long,
    val userId: Long,
    val cashier: String,
    val invoiceNo: String,
    val createdAtMs: Long,        // epoch ms
    val createdAt: String,
    val method: String,
    val subtotal: Double,
    val couponId: Long,
    val couponCode: String,
    val couponDiscount: Double,
    val uniqueCode: Int,
    val total: Double,
    val paid: Double,
    val change: Double,
    val proofPath: String?,
    val status: String,
    val retry: Int,
    val lastError: String?,
    val serverInvoice: String?,
    val serverTrxId: Long?,
    val warnings: String?,
    val syncedAtMs: Long?,
    val customerName: String = "",
    val customerPhone: String = ""
)
