/*
 * Item rows stored in the Room table po_items; each row points to its parent by poUuid, which is
 * indexed so all items under one poUuid are fetched by lookup.
 */
package com.pelleria.app.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "po_items", indices = [Index("poUuid")])
data class PoItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val poUuid: String,
    val productId: Long,
    val variantId: Long?,
    val name: String,
    val variantName: String,
    val price: Double,
    val qty: Int
)
