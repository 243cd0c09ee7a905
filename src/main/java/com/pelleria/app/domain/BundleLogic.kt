/*
 * Checks whether a bundle can be filled: every component group must be coverable by its pool's
 * summed stock, with negative stock counted as zero.
 */
package com.pelleria.app.domain

object BundleLogic {
    fun groupOk(g: GroupWithPool, stock: StockBook): Boolean {
        val avail = g.pool.sumOf { maxOf(0, stock.left(it.productId, it.variantId)) }
        return avail >= g.group.totalQty
    }

    fun bundleOk(cat: Catalog, stock: StockBook, bundleId: Long, variantId: Long?): Boolean {
        val groups = cat.groupsFor(bundleId, variantId)
        // A bundle with no groups counts as unavailable, even though all() would be true on an
        // empty list.
        if (groups.isEmpty()) return false
        return groups.all { groupOk(it, stock) }
    }
}
