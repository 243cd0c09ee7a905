/*
 * Room row for one cash entry in a kas session, stored in kas_entries and tied to its session by
 * sessionUuid.
 */
package com.pelleria.app.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a session row deletes its entries too; the indices on sessionUuid and type serve
 * filters on those columns.
 */
@Entity(
    tableName = "kas_entries",
    indices = [Index("sessionUuid"), Index("type")],
    foreignKeys = [ForeignKey(entity = KasSessionEntity::class, parentColumns = ["uuid"], childColumns = ["sessionUuid"], onDelete = ForeignKey.CASCADE)]
)
data class KasEntryEntity(
    @PrimaryKey val uuid: String,
    val sessionUuid: String,
    val type: String,
    val amount: Double,
    val category: String,
    val notes: String,
    val createdAtMs: Long,
)
