/*
 * Room table of outbox line items, each tied to its parent transaction row by trxUuid; deleting
 * that parent deletes its items by cascade, and the trxUuid index serves lookups per transaction.
 */
package com.pelleria.app.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** Line item of an outbox transaction. */
@Entity(
    tableName = "outbox_items",
    foreignKeys = [ForeignKey(
        entity = OutboxEntity::class,
        parentColumns = ["uuid"],
        childColumns = ["trxUuid"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("trxUuid")]
)
/**
 * Leaving id at 0 lets Room assign a new key on insert; variantId and bundleJson may be null.
 */
data class OutboxItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val trxUuid: String,
    val productId: Long,
    val variantId: Long?,
    val name: String,
    val variantName: String,
    val emoji: String,
    val price: Double,
    val qty: Int,
    val bundleJson: String?,
)
