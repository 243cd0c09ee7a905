/*
 * Row of bundle_groups with a caller-supplied id and no auto-generation; reads come back ordered
 * by sortIndex.
 */
package com.pelleria.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bundle_groups")
data class BundleGroupEntity(
    @PrimaryKey val id: Long,
    val bundleId: Long,
    val groupName: String,
    val totalQty: Int,
    val bundleVariantId: Long?,
    val sortIndex: Int
)
