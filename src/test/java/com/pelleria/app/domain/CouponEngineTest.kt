/*
 * Unit tests that pin the rules of CouponEngine.validate. Each case builds a coupon with the
 * coupon helper and, where needed, a cart with line. It then runs check with a fixed day and a
 * product-name lookup that returns Kopi for any id. The cases cover the date window, the quota,
 * the minimum purchase, the rounding and capping of total discounts, and per-line discounts for
 * product coupons matched by product or variant.
 */
package com.pelleria.app.domain

import com.pelleria.app.data.local.CouponEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CouponEngineTest {
    /**
     * Fills every CouponEntity field by position with id 1 and a fixed code and name, so each test
     * sets only what it exercises. The null quota and null dates used by default let a coupon pass
     * in the cases below.
     */
    private fun coupon(
        type: String, value: Double, minPurchase: Double = 0.0, maxDiscount: Double? = null, quota: Int? = null,
        used: Int = 0, from: String? = null, until: String? = null, productId: Long? = null, variantId: Long? = null,
    ) = CouponEntity(1, "HEMAT", "Hemat", type, value, minPurchase, maxDiscount, quota, used, from, until, productId, variantId)

    /**
     * Keys each line by stockKey(pid, vid), so lines of one product with different variant ids
     * stay distinct. The line name is P plus the id, which is not the name the engine reports.
     */
    private fun line(pid: Long, vid: Long?, price: Double, qty: Int) =
        CartLine(stockKey(pid, vid), pid, vid, "P$pid", "", "", price, qty)

    /**
     * The subtotal argument is independent of the cart. Total coupons are priced on subtotal,
     * while product coupons read the cart lines.
     */
    private fun check(c: CouponEntity, subtotal: Double = 100000.0, cart: List<CartLine> = emptyList(), today: String = "2024-03-15") =
        CouponEngine.validate(c, cart, subtotal, today) { "Kopi" }

    @Test fun validityWindowIncludesBothBoundaryDays() {
        val c = coupon("total_fixed", 5000.0, from = "2024-03-01", until = "2024-03-31")
        // The day before from is rejected with zero discount and empty info, and the start date is
        // shown as dd/MM/yyyy.
        assertEquals(CouponResult(false, 0.0, "", "Kupon belum berlaku. Mulai: 01/03/2024"), check(c, today = "2024-02-29"))
        // These two days bracket the window, so the boundary days 03-01 and 03-31 must both pass.
        assertEquals("Kupon sudah kadaluarsa sejak 31/03/2024", check(c, today = "2024-04-01").message)
        assertTrue(check(c, today = "2024-03-01").ok)
        assertTrue(check(c, today = "2024-03-31").ok)
        // Empty dates set no bound.
        assertTrue(check(coupon("total_fixed", 5000.0, from = "", until = ""), today = "1999-01-01").ok)
    }

    @Test fun quotaUsedUpOrZeroRejects() {
        assertEquals("Kuota kupon sudah habis.", check(coupon("total_fixed", 5000.0, quota = 5, used = 5)).message)
        // A quota of 0 with nothing used is also rejected, so 0 does not mean unlimited.
        assertFalse(check(coupon("total_fixed", 5000.0, quota = 0)).ok)
        assertTrue(check(coupon("total_fixed", 5000.0, quota = 5, used = 4)).ok)
    }

    @Test fun minPurchaseIsInclusive() {
        val c = coupon("total_fixed", 5000.0, minPurchase = 50000.0)
        // 49999 is one short and fails, while exactly 50000 earns the full 5000.
        assertEquals("Minimum pembelian Rp 50.000 untuk kupon ini.", check(c, subtotal = 49999.0).message)
        assertEquals(5000.0, check(c, subtotal = 50000.0).discount, 0.0)
    }

    @Test fun totalPercentRoundsHalfToEvenAndCapsAtPositiveMaxDiscount() {
        // 10% of 12345 = rint(1234.5) = 1234
        assertEquals(CouponResult(true, 1234.0, "Diskon 10% dari total tagihan"), check(coupon("total_pct", 10.0), subtotal = 12345.0))
        // 50% of the default 100000 is 50000, which is capped to 20000. A maxDiscount of 0 applies
        // no cap at all.
        assertEquals(20000.0, check(coupon("total_pct", 50.0, maxDiscount = 20000.0)).discount, 0.0)
        assertEquals(50000.0, check(coupon("total_pct", 50.0, maxDiscount = 0.0)).discount, 0.0)
        // A percentage that is not whole keeps its decimal in the info text.
        assertEquals("Diskon 12.5% dari total tagihan", check(coupon("total_pct", 12.5)).info)
    }

    @Test fun totalFixedIsCappedAtSubtotalAndNeverNegative() {
        assertEquals(CouponResult(true, 3000.0, "Diskon Rp 5.000 dari total tagihan"), check(coupon("total_fixed", 5000.0), subtotal = 3000.0))
        // A negative fixed value yields 0 rather than raising the bill.
        assertEquals(0.0, check(coupon("total_fixed", -5000.0)).discount, 0.0)
    }

    @Test fun productPercentCapsEachLineSeparatelyAndSkipsOtherProducts() {
        val cart = listOf(line(1, null, 30000.0, 2), line(1, 2, 10000.0, 1), line(9, null, 99999.0, 1))
        // 20% of 60000 = 12000 capped to 5000, plus 20% of 10000 = 2000; product 9 is not discounted.
        assertEquals(CouponResult(true, 7000.0, "Diskon 20% untuk Kopi"),
            check(coupon("product_pct", 20.0, maxDiscount = 5000.0, productId = 1), cart = cart))
    }

    @Test fun variantIdWinsAndFixedIsPerUnitUpToLineSubtotal() {
        // With variantId 2 set, the 1/null line is skipped even though it is product 1.
        val cart = listOf(line(1, null, 30000.0, 2), line(1, 2, 1500.0, 3), line(1, 2, 5000.0, 1))
        // Only variant 2 lines: 2000 × 3 = 6000 capped at 4500, plus 2000 × 1.
        assertEquals(CouponResult(true, 6500.0, "Diskon Rp 2.000 untuk Kopi"),
            check(coupon("product_fixed", 2000.0, productId = 1, variantId = 2), cart = cart))
    }

    @Test fun productCouponWithoutMatchingLineFails() {
        val cart = listOf(line(1, null, 30000.0, 1))
        // The product name in the message comes from the lookup.
        assertEquals("Kupon ini hanya berlaku untuk: Kopi. Produk tersebut tidak ada di keranjang.",
            check(coupon("product_fixed", 2000.0, productId = 7), cart = cart).message)
        // A product coupon with no productId matches no line and fails.
        assertFalse(check(coupon("product_fixed", 2000.0), cart = cart).ok)
    }
}
