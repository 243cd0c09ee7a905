/*
 * Row of bundle_group_pool keyed by rowId, holding a product id, an optional variant id, their
 * display names, an emoji and sortIndex.
 */
package com.pelleria.app.data.local

import androidx.room.Entity

@Entity(tableName = "bundle_group_pool", primaryKeys = ["rowId"])
data class BundlePoolEntity(
    val rowId: Long = 0L,
    val groupId: Long,
    val productId: Long,
    val variantId: Long?,
    val productName: String,
    val variantName: String,
    val emoji: String?,
    val sortIndex: Int
)
