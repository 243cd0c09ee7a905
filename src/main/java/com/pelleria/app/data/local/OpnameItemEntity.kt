/*
 * Declares one counted product line of an opname session, linked to its session by opnameUuid. The
 * four result fields start null and are filled by setItemResult. The index on opnameUuid serves
 * itemsOf and pendingItems.
 */
package com.pelleria.app.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** Baris hitung opname. expected=stok saat hitung, counted=hitung fisik. */
@Entity(
    tableName = "opname_items",
    foreignKeys = [ForeignKey(entity = OpnameEntity::class, parentColumns = ["uuid"], childColumns = ["opnameUuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("opnameUuid")]
)
/**
 * id keeps its default 0 on insert, so Room generates the key.
 */
data class OpnameItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val opnameUuid: String,
    val productId: Long,
    val variantId: Long?,
    val name: String,
    val variantName: String,
    val expected: Int,
    val counted: Int,
    val countedAtMs: Long,
    val resultStatus: String?,
    val resultBefore: Int?,
    val resultAfter: Int?,
    val resultDiff: Int?,
)
