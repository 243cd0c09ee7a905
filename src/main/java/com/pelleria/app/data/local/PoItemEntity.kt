package com.pelleria.app.data.local

/**
 * One order line; lines belonging to the same order share poUuid.
 */
data class PoItemEntity(
    val id: Long = 0,
    val poUuid: String,
    val productId: Long,
    val variantId: Long?,
    val name: String,
    val variantName: String,
    val price: Double,
    val qty: Int
)
