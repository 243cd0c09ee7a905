/*
 * Builds a KasSummary for cash reconciliation from per-method sales totals, cash in/out entries
 * and returns. withExternal then adds totals the server reports from other devices. Each
 * withExternal call adds those amounts again, so applying it twice to one summary counts them
 * twice. The remaining helpers judge the closing count: difference(100000, 99700) is 300, which
 * diffKind reports as 1 (over) and isWithinTolerance accepts, since its limit is 500 while
 * diffKind treats anything under 0.5 as exact. canCashOut requires a positive amount no larger
 * than the balance.
 */
package com.pelleria.app.domain

import com.pelleria.app.data.local.KasEntryEntity
import kotlin.math.abs

/** Agregasi rekonsiliasi kas. */
object KasMath {
    /**
     * Only the first row for a method is used; a method absent from the list yields 0.0 here and 0
     * in countOf.
     */
    private fun amountOf(list: List<MethodTotal>, m: String) = list.firstOrNull { it.method == m }?.total ?: 0.0
    private fun countOf(list: List<MethodTotal>, m: String) = list.firstOrNull { it.method == m }?.cnt ?: 0

    /**
     * Per-method fields read only the "cash", "qris" and "transfer" rows, but allSales and
     * allCount sum every row, so a row with any other method raises the totals without its own
     * field. kasIn and kasOut sum entries typed "in" and "out"; other entry types are ignored.
     * Returns default to an empty list, leaving all return fields at zero.
     */
    fun summarize(opening: Double, sums: List<MethodTotal>, entries: List<KasEntryEntity>, returs: List<MethodTotal> = emptyList()) = KasSummary(
        opening, amountOf(sums, "cash"), countOf(sums, "cash"),
        amountOf(sums, "qris"), countOf(sums, "qris"),
        amountOf(sums, "transfer"), countOf(sums, "transfer"),
        sums.sumOf { it.total }, sums.sumOf { it.cnt },
        kasIn = entries.filter { it.type == "in" }.sumOf { it.amount },
        kasOut = entries.filter { it.type == "out" }.sumOf { it.amount },
        returCash = amountOf(returs, "cash"), returCashCount = countOf(returs, "cash"),
        returQris = amountOf(returs, "qris"), returQrisCount = countOf(returs, "qris"),
        returTransfer = amountOf(returs, "transfer"), returTransferCount = countOf(returs, "transfer"),
    )

    /** Gabung penjualan/retur dari perangkat lain (server) → total gabungan. */
    fun withExternal(s: KasSummary, ext: ExternalTotals, checkedAtMs: Long = 0L): KasSummary = s.copy(
        cashSales = s.cashSales + amountOf(ext.sales, "cash"),
        cashCount = s.cashCount + countOf(ext.sales, "cash"),
        qrisSales = s.qrisSales + amountOf(ext.sales, "qris"),
        qrisCount = s.qrisCount + countOf(ext.sales, "qris"),
        transferSales = s.transferSales + amountOf(ext.sales, "transfer"),
        transferCount = s.transferCount + countOf(ext.sales, "transfer"),
        allSales = s.allSales + ext.sales.sumOf { it.total },
        allCount = s.allCount + ext.sales.sumOf { it.cnt },
        returCash = s.returCash + amountOf(ext.returs, "cash"),
        returCashCount = s.returCashCount + countOf(ext.returs, "cash"),
        returQris = s.returQris + amountOf(ext.returs, "qris"),
        returQrisCount = s.returQrisCount + countOf(ext.returs, "qris"),
        returTransfer = s.returTransfer + amountOf(ext.returs, "transfer"),
        returTransferCount = s.returTransferCount + countOf(ext.returs, "transfer"),
        extSalesCount = s.extSalesCount + ext.sales.sumOf { it.cnt },
        extReturCount = s.extReturCount + ext.returs.sumOf { it.cnt },
        extChecked = true,
        extAtMs = checkedAtMs,
    )

    /** 0=pas, 1=lebih, -1=kurang (toleransi 0,5). */
    fun diffKind(diff: Double): Int = if (abs(diff) < 0.5) 0 else if (diff > 0) 1 else -1

    /** Selisih tutup-laci vs kas tunai yang diharapkan. */
    fun difference(closing: Double, expected: Double): Double = closing - expected

    /** Selisih masih dianggap dalam batas toleransi. */
    fun isWithinTolerance(diff: Double): Boolean = abs(diff) < 500.0

    /** Kas keluar valid: positif dan tak melebihi saldo laci. */
    fun canCashOut(balance: Double, amount: Double): Boolean = amount > 0 && amount <= balance
}
