/*
 * Room table oo_orders with one row per order: customer details, payment method, amounts, status
 * and millisecond timestamps.
 */
package com.pelleria.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "oo_orders")
data class OoEntity(
    @PrimaryKey val id: Long,
    val storeId: Long,
    val orderNo: String,
    val customerName: String,
    val customerPhone: String,
    val customerNote: String,
    val paymentMethod: String,
    val subtotal: Double,
    val discount: Double,
    val total: Double,
    val status: String,
    val createdAtMs: Long,
    val updatedAtMs: Long,
)
