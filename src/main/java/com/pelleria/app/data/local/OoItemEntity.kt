/*
 * Room table oo_items with one row per order line; variantId may be null.
 */
package com.pelleria.app.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Default id 0 lets Room generate the key on insert.
 */
@Entity(tableName = "oo_items", indices = [Index("orderId")])
data class OoItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val orderId: Long,
    val productId: Long,
    val variantId: Long?,
    val name: String,
    val variantName: String,
    val qty: Int,
    val price: Double,
    val subtotal: Double,
)
