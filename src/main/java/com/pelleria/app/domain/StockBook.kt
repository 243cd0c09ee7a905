package com.pelleria.app.domain

import kotlin.math.floor

/** Stok tersisa = baseline − di-orderan-tapi-belum-tersinkron − keranjang. */
class StockBook(
    private val base: Map<String, Double>,  // baseline stok terkontrol (per varian-stok)
    private val pending: Map<String, Int>,  // unit di outbox yang BELUM tersinkron (per varian-stok)
    private val inCart: Map<String, Int>,
) {
    /** Sisa yang BOLEH dijual (stok sistem dikurangi keranjang). */
    fun left(pid: Long, vid: Long?): Int = systemLeft(pid, vid) - (inCart[stockKey(pid, vid)] ?: 0)

    /** Sisa SISTEM tanpa keranjang — buat membedakan 0 asli vs "semua di keranjang". */
    fun systemLeft(pid: Long, vid: Long?): Int {
        val k = stockKey(pid, vid)
        // A fractional baseline is floored, for example 4.7 gives 4, and a missing key counts as
        // 0. The result can go negative when pending exceeds the baseline.
        val baseline = floor(base[k] ?: 0.0).toInt()
        return baseline - (pending[k] ?: 0)
    }

    companion object {
        /**
         * With all maps empty, every key reads 0 left.
         */
        val EMPTY = StockBook(emptyMap(), emptyMap(), emptyMap())

        /** Tambah [qty] × komposisi (bundle → per komponen, varian/polos → 1 kunci), stockKey-scoped. */
        fun addUnits(
            into: MutableMap<String, Int>,
            productId: Long,
            variantId: Long?,
            qty: Int,
            bundle: List<BundleSel>?,
        ) {
            // A bundle adds each component scaled by the ordered qty, for example component qty 2
            // × 3 bundles gives 6. The bundle's own key is not touched.
            if (bundle != null) {
                for (c in bundle) {
                    val k = stockKey(c.pid, c.vid)
                    into[k] = (into[k] ?: 0) + c.qty * qty
                }
            } else {
                val k = stockKey(productId, variantId)
                into[k] = (into[k] ?: 0) + qty
            }
        }

        /** Unit di-keranjang per varian-stok. */
        fun cartUnits(cart: List<CartLine>): Map<String, Int> {
            val m = HashMap<String, Int>()
            // Lines that share a stock key, directly or through bundles, add into one total.
            for (ln in cart) addUnits(m, ln.productId, ln.variantId, ln.qty, ln.bundle)
            return m
        }
    }
}
