package com.pelleria.app.domain

/**
 * One sold outbox line with its remaining returnable quantity, for example soldQty 3 and
 * returnedQty 5 gives max 0.
 */
data class ReturLine(
    val itemId: Long, // outbox item id
    val productId: Long,
    val variantId: Long?,
    val name: String,
    val variantName: String,
    val emoji: String,
    val price: Double,
    val soldQty: Int, // qty sold on this outbox line
    val returnedQty: Int, // already returned (capped so each line's retur <= its sold qty)
    val isBundle: Boolean,
) {
    /** Sisa yang masih bisa diretur. */
    val max: Int get() = maxOf(0, soldQty - returnedQty)
}
