/*
 * Holds a serializable cash-session summary with opening balance, per-method sales and refunds
 * with counts, cash in/out and external-check fields, and derives expected drawer cash and net
 * revenue from them.
 */
package com.pelleria.app.domain

import kotlinx.serialization.Serializable

/** Ringkasan kas + rekap pendapatan sesi. */
@Serializable
data class KasSummary(
    val openingBalance: Double,
    val cashSales: Double,
    val cashCount: Int,
    val qrisSales: Double,
    val qrisCount: Int,
    val transferSales: Double,
    val transferCount: Int,
    val allSales: Double,
    val allCount: Int,
    val kasIn: Double,
    val kasOut: Double,
    // Nominal retur (refund) per metode: dikurangkan dari pendapatan kotor.
    val returCash: Double = 0.0,
    val returCashCount: Int = 0,
    val returQris: Double = 0.0,
    val returQrisCount: Int = 0,
    val returTransfer: Double = 0.0,
    val returTransferCount: Int = 0,
    val extSalesCount: Int = 0,
    val extReturCount: Int = 0,
    val extChecked: Boolean = false,
    val extAtMs: Long = 0,
) {
    /**
     * Only cash refunds lower the drawer, e.g. 100000 + 50000 − 10000 + 0 − 5000 = 135000.
     */
    val expected: Double get() = openingBalance + cashSales - returCash + kasIn - kasOut
    val returAll: Double get() = returCash + returQris + returTransfer
    val returCount: Int get() = returCashCount + returQrisCount + returTransferCount
    /**
     * allSales is stored, not summed from the per-method fields, so the two can disagree.
     */
    val netSales: Double get() = allSales - returAll
    val nonCash: Double get() = qrisSales + transferSales
    val returNonCash: Double get() = returQris + returTransfer
    /**
     * QRIS plus transfer sales, minus only their own refunds.
     */
    val netNonCash: Double get() = nonCash - returNonCash
}
