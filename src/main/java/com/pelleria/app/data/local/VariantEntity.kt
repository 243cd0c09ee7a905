/*
 * Room row for a variant of productId, keyed by a supplied id, with fractional stock and optional
 * barcode and image.
 */
package com.pelleria.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "variants")
data class VariantEntity(
    @PrimaryKey val id: Long,
    val productId: Long,
    val name: String,
    val price: Double,
    val stock: Double,
    val barcode: String?,
    val imageUrl: String?
)
