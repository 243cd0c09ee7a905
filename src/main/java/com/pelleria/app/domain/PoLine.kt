/*
 * Holds one POS cart line, deriving its key and subtotal on each access.
 */
package com.pelleria.app.domain

/** Keranjang POS. [key] = stockKey(productId, variantId). */
data class PoLine(
    val productId: Long,
    val variantId: Long?,
    val name: String,
    val variantName: String,
    val emoji: String,
    val price: Double,
    val qty: Int,
) {
    val key get() = stockKey(productId, variantId)
    /**
     * Example: price 2500.0 × qty 3 gives 7500.0.
     */
    val subtotal get() = price * qty
}
