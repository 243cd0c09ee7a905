/*
 * Room row for one item of a retur, tied to its parent by the returUuid string.
 */
package com.pelleria.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room generate the key on insert.
 */
@Entity(tableName = "retur_item_entity")
data class ReturItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,

    val returUuid: String,

    val productId: Long,

    val variantId: Long?,

    val name: String,

    val variantName: String,

    val price: Double,
    val qty: Int,

    val returnToStock: Boolean
)
