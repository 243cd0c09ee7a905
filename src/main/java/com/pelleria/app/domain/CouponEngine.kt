/*
 * Checks a coupon against a cart and computes its discount, returning a CouponResult with either
 * the discount and a description or a failure message. The checks run in order (start date, end
 * date, quota, minimum subtotal), and the first failure is returned. Total types discount the
 * subtotal, and any other type discounts only the lines matching the coupon's variant or product.
 */
package com.pelleria.app.domain

import com.pelleria.app.data.local.CouponEntity
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round as rint

object CouponEngine {

    fun validate(
        c: CouponEntity,
        cart: List<CartLine>,
        subtotal: Double,
        today: String,
        productLabel: (CouponEntity) -> String,
    ): CouponResult {
        val vf = c.validFrom
        val vu = c.validUntil
        // Dates are compared as strings, so today and both bounds must share a sortable format. A
        // null or empty bound is skipped.
        if (!vf.isNullOrEmpty() && today < vf) {
            return fail("Kupon belum berlaku. Mulai: ${Fmt.dmy(vf)}")
        }
        if (!vu.isNullOrEmpty() && today > vu) {
            return fail("Kupon sudah kadaluarsa sejak ${Fmt.dmy(vu)}")
        }
        val quota = c.quota
        if (quota != null && c.usedCount >= quota.toInt()) {
            return fail("Kuota kupon sudah habis.")
        }

        if (subtotal < c.minPurchase) {
            return fail("Minimum pembelian ${Fmt.rp(c.minPurchase)} untuk kupon ini.")
        }

        val discount: Double
        val info: String
        if (c.type == "total_pct" || c.type == "total_fixed") {
            // For example, value 10 on a subtotal of 250000 gives 25000, while a fixed type uses
            // the value unchanged.
            val nominal = if (c.type == "total_pct") rint(c.value * subtotal / 100) else c.value
            var d = nominal
            val maxD = c.maxDiscount
            if (maxD != null && maxD > 0 && d > maxD) d = maxD
            // The discount never exceeds the subtotal.
            d = min(d, subtotal)
            discount = d
            info = if (c.type == "total_pct") "Diskon ${trimNum(c.value)}% dari total tagihan"
            else "Diskon ${Fmt.rp(c.value)} dari total tagihan"
        } else {
            // A set variantId takes precedence over productId. With neither set, no line matches
            // and validation fails.
            val matching = cart.filter { line ->
                if (c.variantId != null) line.variantId == c.variantId
                else c.productId != null && line.productId == c.productId
            }
            val label = productLabel(c)
            if (matching.isEmpty()) {
                return fail("Kupon ini hanya berlaku untuk: $label. Produk tersebut tidak ada di keranjang.")
            }
            var total = 0.0
            for (line in matching) {
                val lineSub = line.price * line.qty
                var disc = if (c.type == "product_pct") rint(c.value * lineSub / 100)
                else c.value * line.qty
                val maxD = c.maxDiscount
                if (maxD != null && maxD > 0 && disc > maxD) disc = maxD
                total += min(disc, lineSub)
            }
            discount = total
            info = if (c.type == "product_pct") {
                "Diskon ${trimNum(c.value)}% untuk ${label}"
            } else {
                "Diskon ${Fmt.rp(c.value)} untuk ${label}"
            }
        }
        return CouponResult(true, max(0.0, rint(discount)), info)
    }

    private fun fail(m: String) = CouponResult(false, 0.0, "", m)

    /** e.g. trimNum(10.0) -> "10", trimNum(10.5) -> "10.5". */
    private fun trimNum(v: Double): String =
        if (v == floor(v)) v.toLong().toString() else v.toString()
}
