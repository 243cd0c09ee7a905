/*
 * Tests for pre-order, return and stock-opname arithmetic, plus the Fmt helpers they depend on.
 * PoMath.create turns a subtotal, discount, DP amount, DP paid, payment method and unique code
 * into PoTotals and a PoStatus. Separate helpers price later payments, DP dues and quick amounts.
 * The numbering case uses a UTC instant that lands on the next day in WIB. ReturMath spreads
 * already-returned quantities over sale lines and checks picks, and OpnameMath parses counts and
 * keeps only changed rows.
 */
package com.pelleria.app.domain

import com.pelleria.app.data.local.OutboxItemEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class PoReturOpnameMathTest {
    /**
     * Transfer adds the code to the total. Because 50000 is still unpaid after the capped DP, the
     * status is DP_PAID and not COMPLETED.
     */
    @Test fun createCapsDpPaidAtDpPlusUniqueCode() {
        // The comment's example: total 100037, DP 50000 with 60000 paid caps at 50037, leaving 50000.
        assertEquals(PoTotals(100000.0, 37, 100037.0, 50000.0, 50037.0, 50000.0, PoStatus.DP_PAID),
            PoMath.create(100000.0, 50000.0, 60000.0, "transfer", 37))
    }

    @Test fun createTakesDiscountBeforeUniqueCodeAndClampsDpToTotal() {
        // The discount comes off before the code is added: 100000 − 10000 + 99 = 90099. The code
        // 150 comes out as 99, and the DP of 200000 is clamped to that total. With nothing paid,
        // the status stays PENDING and the whole total remains.
        assertEquals(PoTotals(100000.0, 99, 90099.0, 90099.0, 0.0, 90099.0, PoStatus.PENDING, 10000.0),
            PoMath.create(100000.0, 200000.0, 0.0, "qris", 150, discount = 10000.0))
        // Cash gets no unique code; a discount above subtotal leaves a zero total, which counts as paid.
        assertEquals(PoTotals(100000.0, 0, 0.0, 0.0, 0.0, 0.0, PoStatus.COMPLETED, 100000.0),
            PoMath.create(100000.0, 50000.0, 50000.0, "cash", 37, discount = 150000.0))
        // Paid DP without a DP amount is ignored.
        assertEquals(PoStatus.PENDING, PoMath.create(100000.0, 0.0, 30000.0, "cash", 0).status)
        // A negative unique code becomes 0.
        assertEquals(0, PoMath.create(100000.0, 0.0, 0.0, "transfer", -5).uniqueCode)
    }

    @Test fun kasAmountIsFullTotalOnlyForCompletedOrders() {
        val t = PoTotals(100000.0, 0, 100000.0, 30000.0, 30000.0, 70000.0, PoStatus.COMPLETED)
        // A completed order puts its whole total into kas at creation. Otherwise only the 30000 DP
        // goes in.
        assertEquals(100000.0, PoMath.createKasAmount(t), 0.0)
        assertEquals(30000.0, PoMath.createKasAmount(t.copy(status = PoStatus.DP_PAID)), 0.0)
        // Only pending and DP-paid orders count as open.
        assertEquals(listOf(true, true, false, false, false),
            listOf(PoStatus.PENDING, PoStatus.DP_PAID, PoStatus.COMPLETED, PoStatus.CANCELLED, PoStatus.PICKED_UP).map(PoStatus::isOpen))
    }

    @Test fun createErrorFirstFailingRuleWins() {
        // The arguments are hasItems, total, DP and DP paid. Rules are checked in order, so a
        // missing product is reported before the invalid DP.
        assertEquals("Pilih minimal 1 produk", PoMath.createError(false, 100.0, -1.0, 0.0))
        assertEquals("Nominal DP tidak valid", PoMath.createError(true, 100.0, -1.0, 0.0))
        assertEquals("DP tidak boleh melebihi total", PoMath.createError(true, 100.0, 101.0, 0.0))
        assertEquals("Bayar DP kurang dari nominal DP", PoMath.createError(true, 100.0, 50.0, 49.0))
        // Paying nothing toward the DP is accepted, but a positive amount below the DP is refused.
        assertNull(PoMath.createError(true, 100.0, 50.0, 0.0))
        assertNull(PoMath.createError(true, 100.0, 100.0, 100.0))
    }

    @Test fun payDueAddsUniqueCodeOnlyForNonCash() {
        // Cash pays the bare amount. For qris and transfer the due is the amount plus the code,
        // 50037, and one short of that is refused with the remainder shown.
        assertEquals(50000.0, PoMath.payDue(50000.0, "cash", 37), 0.0)
        assertEquals("Pembayaran kurang (sisa Rp 50.037)", PoMath.payError(50000.0, "qris", 37, 50036.0))
        assertNull(PoMath.payError(50000.0, "transfer", 37, 50037.0))
        // The first argument is the amount paid. Change never goes negative, so underpaying gives
        // 0.
        assertEquals(listOf(0.0, 1500.0), listOf(PoMath.change(40000.0, 50000.0), PoMath.change(51500.0, 50000.0)))
        // A zero DP has nothing due, so the code is not charged on its own.
        assertEquals(listOf(0.0, 30037.0), listOf(PoMath.dpDue(0.0, "qris", 37), PoMath.dpDue(30000.0, "qris", 37)))
        assertEquals(6173.0, PoMath.dpFromPercent(12345.0, 0.5), 0.0) // 6172.5 rounds half up
    }

    @Test fun quickAmountsRoundUpToBillsWithoutDuplicates() {
        // Each list starts with the exact amount followed by larger round amounts, and no value
        // appears twice. A zero amount gives no suggestions.
        assertEquals(listOf(47500.0, 50000.0, 100000.0), PoMath.quickAmounts(47500.0))
        assertEquals(listOf(12345.0, 20000.0, 50000.0, 100000.0), PoMath.quickAmounts(12345.0))
        assertEquals(emptyList<Double>(), PoMath.quickAmounts(0.0))
    }

    @Test fun mergeTotalsSumsSameMethodInFirstSeenOrder() {
        val a = listOf(MethodTotal("cash", 1, 100.0), MethodTotal("cash", 1, 50.0))
        // With nothing to merge, the first list comes back as the same instance, so its duplicate
        // cash rows stay separate.
        assertSame(a, PoMath.mergeTotals(a, emptyList()))
        // Count and amount are summed per method. Order follows first appearance across both
        // lists, so qris stays ahead of cash.
        assertEquals(listOf(MethodTotal("qris", 3, 30.0), MethodTotal("cash", 1, 5.0)),
            PoMath.mergeTotals(listOf(MethodTotal("qris", 1, 10.0)), listOf(MethodTotal("cash", 1, 5.0), MethodTotal("qris", 2, 20.0))))
    }

    @Test fun poNumbersUseWibDateAndQrCodeIsInvoiceSuffix() {
        val ms = 1709323200000L // 2024-03-01 20:00 UTC = 2024-03-02 03:00 WIB
        val uuid = "a1b2c3d4-0000-4000-8000-00000000ef12"
        // The invoice uses the first four characters of the UUID, uppercased, and the PO number
        // uses its last five.
        assertEquals("INV-20240302-A1B2", PoMath.newPoInvoice(ms, uuid))
        assertEquals("PO-20240302-0EF12", PoMath.newPoNo(ms, uuid))
        // The time is formatted in WIB and parses back to the same millisecond.
        assertEquals("2024-03-02 03:00:00", Fmt.serverTime(ms))
        assertEquals(ms, Fmt.parseServerTime("2024-03-02 03:00:00"))
        // The scanned text is trimmed and uppercased before the code is taken from it. An empty
        // code never matches an invoice.
        assertEquals("A1B2", PoMath.qrCode("INV-20240302-A1B2"))
        assertEquals("A1B2", PoMath.scanCode(" inv-20240302-a1b2\n"))
        assertTrue(PoMath.invoiceMatches("INV-20240302-A1B2", "A1B2"))
        assertFalse(PoMath.invoiceMatches("INV-20240302-A1B2", ""))
    }

    @Test fun customerKeyPrefersPhoneAndSearchPatternEscapesWildcards() {
        // A usable phone wins and is keyed without spaces under p:. A - phone falls back to the
        // trimmed, lowercased name under n:, and blank inputs give an empty key.
        assertEquals("p:+62812", PoMath.customerKey("Budi", "+62 812"))
        assertEquals("n:budi", PoMath.customerKey("  Budi ", "-"))
        assertEquals("", PoMath.customerKey(" ", ""))
        // Input is trimmed, and %, _ and backslash are each escaped with a backslash. The result
        // is wrapped in % for a contains match.
        assertEquals("%50\\%\\_a\\\\b%", PoMath.likePattern(" 50%_a\\b "))
        // A trimmed yyyy-MM-dd date is kept, and any other form becomes empty.
        assertEquals(listOf("2024-03-02", ""), listOf(" 2024-03-02 ", "2/3/2024").map(PoMath::cleanPickup))
    }

    @Test fun fmtRoundsHalfUpAndKeepsUnparsableDates() {
        // 1234567.5 rounds half up to 1234568 and uses dot thousands separators.
        assertEquals("Rp 1.234.568", Fmt.rp(1234567.5))
        assertEquals("05/03/2024", Fmt.dmy("2024-03-05"))
        // Text that is not a yyyy-MM-dd date is returned as given.
        assertEquals("kemarin", Fmt.dmy("kemarin"))
    }

    private fun item(id: Long, pid: Long, vid: Long?, qty: Int, bundleJson: String? = null) =
        OutboxItemEntity(id, "t1", pid, vid, "P$pid", "", "", 1000.0, qty, bundleJson)

    @Test fun returnedQtyFillsEarlierLinesFirstPerStockKey() {
        // Variants null and 0 share one stock key, so the 2 + 3 returned fill item 1's 3 first and
        // then 2 of item 2's 4. Product 6 caps the 9 returned at its qty 2, and max is whatever is
        // left.
        val items = listOf(item(1, 5, null, 3), item(2, 5, 0, 4), item(3, 6, 60, 2, "[]"))
        val lines = ReturMath.lines(items, listOf(ReturnedQty(5, null, 2), ReturnedQty(5, 0, 3), ReturnedQty(6, 60, 9)))
        assertEquals(listOf(3, 2, 2), lines.map { it.returnedQty })
        assertEquals(listOf(0, 2, 0), lines.map { it.max })
        assertEquals(listOf(false, false, true), lines.map { it.isBundle })
    }

    @Test fun combineUsesServerPlusPendingOrElseAllLocal() {
        val local = listOf(ReturnedQty(5, null, 4))
        // Without server data, the local list is returned as the same instance.
        assertSame(local, ReturMath.combineReturned(null, local, emptyList()))
        // With server data, local is ignored and pending rows are added. Pending 5/0 adds 1 to
        // server 5/null 2 because they share a key.
        assertEquals(listOf(ReturnedQty(5, null, 3), ReturnedQty(7, 1, 1)),
            ReturMath.combineReturned(listOf(ReturnedQty(5, null, 2)), local, listOf(ReturnedQty(7, 1, 1), ReturnedQty(5, 0, 1))))
    }

    @Test fun returPicksNeedAPositiveQtyWithinWhatIsLeft() {
        val kopi = ReturLine(1, 5, null, "Kopi", "", "", 12000.0, 3, 1, false) // 2 left
        val teh = ReturLine(2, 6, null, "Teh", "", "", 5000.0, 1, 1, false) // none left
        assertEquals("Pilih minimal 1 item", ReturMath.validate(listOf(ReturPick(kopi, 0, true))))
        assertEquals("Jumlah Kopi melebihi sisa yang bisa diretur (2)", ReturMath.validate(listOf(ReturPick(kopi, 3, true))))
        // Unchecked picks are not validated, even one with nothing left.
        assertNull(ReturMath.validate(listOf(ReturPick(kopi, 2, true), ReturPick(teh, 0, false))))
        // Refund sums price × qty over all picks, checked or not: 12000 × 2 + 5000 × 1 = 29000.
        assertEquals(29000.0, ReturMath.refund(listOf(ReturPick(kopi, 2, true), ReturPick(teh, 1, false))), 0.0)
    }

    @Test fun opnameParsesCountsAndNeedsAChangedCountedRow() {
        // Negative, blank and non-numeric input parse to null, and surrounding spaces are ignored.
        assertEquals(listOf(7, 0, null, null, null), listOf(" 7 ", "0", "-1", "", "abc").map(OpnameMath::parseCount))
        // Expected stock comes before counted stock, and −1 marks a row that was not counted.
        val same = OpnameEntry(1, null, "A", "", 5, 5, 0)
        val less = OpnameEntry(2, null, "B", "", 10, 7, 0)
        val uncounted = OpnameEntry(3, null, "C", "", 5, -1, 0)
        // Unchanged rows and uncounted rows are both left out.
        assertEquals(listOf(less), OpnameMath.changed(listOf(same, less, uncounted)))
        assertNull(OpnameMath.validate(listOf(same, less)))
        assertEquals("Belum ada perubahan stok yang terdeteksi. Isi kolom \"Fisik\" pada produk yang stoknya berubah.",
            OpnameMath.validate(listOf(same, uncounted)))
    }

    @Test fun pendingAdjustAddsExpectedMinusCountedPerKey() {
        val m = HashMap<String, Int>()
        // Each call adds expected − counted under product:variant, with a null variant written as
        // 0. So 3 and −2 net to 1 in a single entry.
        OpnameMath.addPendingAdjust(m, 5, null, 10, 7)
        OpnameMath.addPendingAdjust(m, 5, 0, 10, 12)
        assertEquals(mapOf("5:0" to 1), m)
        assertEquals("Stock Opname 15/03/2024", OpnameMath.defaultNotes(1710504000000L)) // 15 Mar 2024 12:00 UTC
    }
}
