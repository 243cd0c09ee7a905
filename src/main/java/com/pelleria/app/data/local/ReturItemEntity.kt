package com.pelleria.app.data.local

/**
 * One returned line item, tied to its return by returUuid; id defaults to 0.
 */
data class ReturItemEntity(
    val id: Long = 0,

    val returUuid: String,

    val productId: Long,

    val variantId: Long?,

    val name: String,

    val variantName: String,

    val price: Double,
    val qty: Int,

    val returnToStock: Boolean
)
