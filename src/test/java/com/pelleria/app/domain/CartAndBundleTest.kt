/*
 * Unit tests for the till's pure stock and bundle rules, run without a database. StockBook keys
 * stock by "product:variant", keeps a baseline map plus pending and in-cart unit counts, and
 * answers how many units are left. Availability and BundleLogic read a Catalog together with a
 * StockBook to decide whether a product or a bundle group can still be sold.
 * BundleSelection.change applies one plus or minus step to a bundle's picks, keyed
 * "group|product:variant", and either returns the new map or a rejection message.
 */
package com.pelleria.app.domain

import com.pelleria.app.data.local.BundleGroupEntity
import com.pelleria.app.data.local.BundlePoolEntity
import com.pelleria.app.data.local.ProductEntity
import com.pelleria.app.data.local.VariantEntity
import com.pelleria.app.domain.BundleSelection.Result.Ok
import com.pelleria.app.domain.BundleSelection.Result.Rejected
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CartAndBundleTest {
    /**
     * A product priced 1000 whose stock, variant flag and bundle flag are the only fields set.
     */
    private fun product(id: Long, stock: Double = 0.0, hasVariants: Boolean = false, isBundle: Boolean = false) =
        ProductEntity(id, "P$id", 1000.0, stock, null, null, null, null, 0.0, null, hasVariants, isBundle)

    private fun variant(id: Long, pid: Long, stock: Double) = VariantEntity(id, pid, "V$id", 1000.0, stock, null, null)

    /**
     * A bundle group needing [total] picks, optionally tied to a bundle variant, whose pool lists
     * the (product, variant) pairs it may pick from.
     */
    private fun group(id: Long, bundleId: Long, total: Int, bundleVariantId: Long?, vararg pool: Pair<Long, Long?>) =
        GroupWithPool(BundleGroupEntity(id, bundleId, "G$id", total, bundleVariantId, 0),
            pool.map { (p, v) -> BundlePoolEntity(0, id, p, v, "P$p", "", null, 0) })

    @Test fun stockLeftFloorsBaselineAndSubtractsPendingAndCart() {
        // Arguments are baseline stock, units still pending, and units in the cart.
        val st = StockBook(mapOf("1:0" to 4.7, "2:5" to 3.0), mapOf("1:0" to 1, "2:5" to 5), mapOf("1:0" to 2))
        // The baseline of 4.7 is floored to 4, and 1 pending unit leaves 3.
        assertEquals(3, st.systemLeft(1, null))
        // The 3 left by the system, less 2 in the cart, leaves 1.
        assertEquals(1, st.left(1, null))
        assertEquals(1, st.left(1, 0)) // a null variant and variant 0 share one key
        // 3 less 5 pending gives -2, which is not clamped at zero.
        assertEquals(-2, st.left(2, 5))
        // A key with no baseline counts as 0 left.
        assertEquals(0, st.left(3, null))
    }

    @Test fun cartUnitsScaleBundleComponentsAndSumSharedKeys() {
        val cart = listOf(
            CartLine("a", 1, null, "A", "", "", 1000.0, 2),
            CartLine("b", 9, null, "Paket", "", "", 5000.0, 3, listOf(BundleSel(1, null, 2), BundleSel(2, 4, 1))),
        )
        // 2 + 2×3 of product 1; the bundle's own key 9:0 is not counted.
        assertEquals(mapOf("1:0" to 8, "2:4" to 3), StockBook.cartUnits(cart))
    }

    @Test fun groupCountsOnlyPositiveStockOfItsPool() {
        val g = group(1, 10, 3, null, 1L to null, 2L to null)
        // 3 left + (1 − 2 pending → counted as 0) = 3
        assertTrue(BundleLogic.groupOk(g, StockBook(mapOf("1:0" to 3.0, "2:0" to 1.0), mapOf("2:0" to 2), emptyMap())))
        // Only 2 units in the pool against a total of 3.
        assertFalse(BundleLogic.groupOk(g, StockBook(mapOf("1:0" to 2.0), emptyMap(), emptyMap())))
    }

    @Test fun availabilityOfPlainAndVariantProducts() {
        val cat = Catalog(emptyList(), listOf(product(1, 1.0), product(2, 5.0, hasVariants = true)),
            mapOf(2L to listOf(variant(21, 2, 0.0), variant(22, 2, 2.0))), emptyMap(), emptyList())
        val st = StockBook(cat.baseStock, emptyMap(), emptyMap())
        assertTrue(Availability.isAvailable(cat, st, product(1)))
        // The single unit is already in the cart, leaving 0.
        assertFalse(Availability.isAvailable(cat, StockBook(cat.baseStock, emptyMap(), mapOf("1:0" to 1)), product(1)))
        assertTrue(Availability.isAvailable(cat, st, product(2, hasVariants = true)))
        // The product's own stock does not count once it has variants.
        assertFalse(Availability.isAvailable(cat, StockBook(cat.baseStock, mapOf("2:22" to 2), emptyMap()), product(2, hasVariants = true)))
    }

    @Test fun bundleAvailabilityFollowsGroupsOfItsVariants() {
        val bundleV = product(10, isBundle = true, hasVariants = true)
        val bundleNoRows = product(11, isBundle = true, hasVariants = true)
        val cat = Catalog(emptyList(), listOf(product(3, 1.0), product(4, 0.0), bundleV, bundleNoRows, product(12, isBundle = true)),
            mapOf(10L to listOf(variant(101, 10, 0.0), variant(102, 10, 0.0))),
            mapOf(
                10L to listOf(group(1, 10, 5, 101, 3L to null), group(2, 10, 1, 102, 4L to null)),
                11L to listOf(group(3, 11, 1, null, 3L to null), group(4, 11, 1, 999, 4L to null)),
            ), emptyList())
        val st = StockBook(cat.baseStock, emptyMap(), emptyMap())
        // Group 1 needs 5 of product 3, which has 1, and group 2 needs 1 of product 4, which has
        // 0, so neither variant of the bundle can be made.
        assertFalse(Availability.isAvailable(cat, st, bundleV))
        // With one unit of product 4, variant 102's group is met, and that alone makes the bundle
        // available.
        assertTrue(Availability.isAvailable(cat, StockBook(cat.baseStock + ("4:0" to 1.0), emptyMap(), emptyMap()), bundleV))
        // No variant rows: checked with a null variant, so only the group without a bundle variant applies.
        assertTrue(Availability.isAvailable(cat, st, bundleNoRows))
        assertFalse(Availability.isAvailable(cat, st, product(12, isBundle = true))) // no groups at all
    }

    @Test fun removingDecrementsDropsTheKeyAtOneAndKeepsZeroAsIs() {
        val g = group(1, 10, 3, null, 5L to null, 6L to 60L)
        // Two picks of product 5 are held in group 1.
        val sel = mapOf("1|5:0" to 2)
        // Removing a pick that was never made returns the very same map.
        assertSame(sel, (BundleSelection.change(sel, g, 6, 60, -1, 9) as Ok).sel)
        assertEquals(Ok(mapOf("1|5:0" to 1)), BundleSelection.change(sel, g, 5, null, -1, 9))
        assertEquals(Ok(emptyMap()), BundleSelection.change(mapOf("1|5:0" to 1), g, 5, null, -1, 9))
    }

    @Test fun addingRejectsAFullGroupAndStockTakenByOtherGroups() {
        val g1 = group(1, 10, 2, null, 5L to null, 6L to 60L)
        // Stock 3 with 2 picked in group 2 and 1 here leaves 0.
        val sel = mapOf("2|5:0" to 2, "1|5:0" to 1)
        // The last argument is the component's stock.
        assertEquals(Rejected("Stok komponen habis"), BundleSelection.change(sel, g1, 5, null, 1, 3))
        // With stock 4, one unit is left, so the pick rises to 2.
        assertEquals(Ok(mapOf("2|5:0" to 2, "1|5:0" to 2)), BundleSelection.change(sel, g1, 5, null, 1, 4))
        // Group 1 already holds its total of 2 picks, so the call is turned down as full even with
        // stock 99.
        assertEquals(Rejected("Kelompok sudah penuh. Kurangi pilihan lain dulu."),
            BundleSelection.change(mapOf("1|5:0" to 1, "1|6:60" to 1), g1, 6, 60, 0, 99))
    }
}
