/*
 * Tests for the cash-drawer arithmetic and its guards. KasMath.summarize folds an opening balance,
 * per-method sales, manual in and out entries, and returns into a KasSummary. withExternal layers
 * server totals onto that summary. difference, diffKind and isWithinTolerance then classify the
 * counted closing cash. Smaller cases check cash-out limits, the order of checks in KasGuard,
 * payment acceptance in PaymentRules, and how KasDuplicates times and labels a duplicate session.
 */
package com.pelleria.app.domain

import com.pelleria.app.data.local.KasEntryEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KasMathTest {
    /**
     * Only type and amount vary between entries. The id is built from those two values, so it
     * stays unique within a test.
     */
    private fun entry(type: String, amount: Double) = KasEntryEntity("$type-$amount", "s1", type, amount, "lainnya", "", 0L)

    @Test fun summarizeTakesFirstEntryPerMethodAndAllMethodsInTotals() {
        // Only the first cash row and the first qris row reach cashSales and qrisSales, so the
        // 7000 cash row is dropped there and ewallet has no field. Every row still counts toward
        // allSales 95000 and allCount 5.
        val sums = listOf(MethodTotal("cash", 2, 50000.0), MethodTotal("qris", 1, 30000.0),
            MethodTotal("cash", 1, 7000.0), MethodTotal("ewallet", 1, 8000.0))
        // Only the in and out entries show up as 5000 and 20000. The koreksi entry of 999 appears
        // in neither.
        val entries = listOf(entry("in", 5000.0), entry("out", 20000.0), entry("koreksi", 999.0))
        // Returns are kept per method. Of these, only the cash return lowers expected.
        val returs = listOf(MethodTotal("cash", 1, 10000.0), MethodTotal("transfer", 1, 4000.0))
        val s = KasMath.summarize(100000.0, sums, entries, returs)
        assertEquals(KasSummary(100000.0, 50000.0, 2, 30000.0, 1, 0.0, 0, 95000.0, 5, 5000.0, 20000.0,
            returCash = 10000.0, returCashCount = 1, returTransfer = 4000.0, returTransferCount = 1), s)
        // 100000 + 50000 − 10000 + 5000 − 20000; QRIS and transfer stay out of the drawer.
        assertEquals(125000.0, s.expected, 0.0)
        assertEquals(81000.0, s.netSales, 0.0) // 95000 − (10000 + 4000)
        assertEquals(26000.0, s.netNonCash, 0.0) // 30000 − 4000
    }

    @Test fun withExternalAddsServerTotalsPerMethod() {
        // The call without a returs argument shows that the parameter has a default.
        val s = KasMath.summarize(0.0, listOf(MethodTotal("cash", 1, 10000.0)), emptyList())
        val ext = ExternalTotals(listOf(MethodTotal("cash", 2, 5000.0), MethodTotal("qris", 1, 3000.0)),
            listOf(MethodTotal("qris", 1, 1000.0)))
        // Server rows are added to the local ones: cash becomes 10000 + 5000 with count 1 + 2, and
        // allSales becomes 18000. extSalesCount 3 sums the external counts, and the last argument
        // becomes extAtMs.
        assertEquals(s.copy(cashSales = 15000.0, cashCount = 3, qrisSales = 3000.0, qrisCount = 1, allSales = 18000.0,
            allCount = 4, returQris = 1000.0, returQrisCount = 1, extSalesCount = 3, extReturCount = 1,
            extChecked = true, extAtMs = 42L), KasMath.withExternal(s, ext, 42L))
    }

    @Test fun closingDifferenceKindAndTolerance() {
        // The result is counted minus expected, so a short drawer gives a negative number.
        assertEquals(-300.0, KasMath.difference(124700.0, 125000.0), 0.0)
        // Magnitudes below 0.5 give 0, while exactly 0.5 already gives a sign.
        assertEquals(listOf(0, 0, 1, -1), listOf(0.49, -0.49, 0.5, -0.5).map(KasMath::diffKind))
        // The tolerance is strictly below 500 in magnitude, so both +500 and −500 fall outside it.
        assertEquals(listOf(true, false, false), listOf(-499.0, 500.0, -500.0).map(KasMath::isWithinTolerance))
    }

    @Test fun cashOutMustBePositiveAndWithinBalance() {
        // Taking out exactly the balance is allowed, but zero and negative amounts are refused.
        assertTrue(KasMath.canCashOut(50000.0, 50000.0))
        assertFalse(KasMath.canCashOut(50000.0, 50001.0))
        assertFalse(KasMath.canCashOut(50000.0, 0.0))
        assertFalse(KasMath.canCashOut(50000.0, -1.0))
    }

    @Test fun kasGuardReportsMissingKasBeforeServerClosure() {
        // Without a kas the verdict is NO_KAS even if the server reports closed. A null or open
        // server state allows selling.
        assertEquals(KasGuard.Verdict.NO_KAS, KasGuard.canSell(false, "closed"))
        assertEquals(KasGuard.Verdict.CLOSED_ELSEWHERE, KasGuard.canSell(true, "closed"))
        assertEquals(KasGuard.Verdict.ALLOWED, KasGuard.canSell(true, null))
        assertEquals(KasGuard.Verdict.ALLOWED, KasGuard.canSell(true, "open"))
    }

    @Test fun canPayNeedsItemsFullCashOrTransferProof() {
        // An empty cart fails even though the second amount exceeds the first.
        assertFalse(PaymentRules.canPay("cash", 0.0, 100.0, true, hasItems = false))
        assertFalse(PaymentRules.canPay("cash", 50000.0, 49999.0, true, true))
        assertTrue(PaymentRules.canPay("cash", 50000.0, 50000.0, false, true))
        // Transfer ignores the amounts but needs the proof flag, and qris needs neither.
        assertFalse(PaymentRules.canPay("transfer", 50000.0, 50000.0, false, true))
        assertTrue(PaymentRules.canPay("transfer", 50000.0, 0.0, true, true))
        assertTrue(PaymentRules.canPay("qris", 50000.0, 0.0, false, true))
        // Proof may be attached for qris and transfer but is required only for transfer.
        assertEquals(listOf(false, true, true), listOf("cash", "qris", "transfer").map(PaymentRules::proofAllowed))
        assertEquals(listOf(false, false, true), listOf("cash", "qris", "transfer").map(PaymentRules::proofRequired))
    }

    @Test fun duplicateSessionFollowerClosesJustBeforePrimaryButNotBeforeOpening() {
        // The follower closes 1 ms before the primary unless that would come before its own
        // opening. With both times at 2000 it closes at 2000.
        assertEquals(1999L, KasDuplicates.closeTimeFor(1000L, 2000L))
        assertEquals(2000L, KasDuplicates.closeTimeFor(2000L, 2000L))
        assertEquals(KasDuplicates.CLOSED_BY_AUTO, KasDuplicates.followerLabel(KasDuplicates.NOTE))
        assertEquals(KasDuplicates.CLOSED_BY_OTHER, KasDuplicates.followerLabel(null))
        // The two fixed labels mark follower sessions, and any other closer name does not.
        assertEquals(listOf(true, true, false), listOf("otomatis", "perangkat lain", "Sari").map(KasDuplicates::isFollower))
    }
}
