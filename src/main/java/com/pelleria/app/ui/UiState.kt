/*
 * Holds every value a screen needs in one immutable snapshot, grouped by stage (login, download,
 * cashier cart, coupon, customer, payment, receipt, sheets and kas), so a change means building a
 * new instance, for example with the generated copy.
 */
package com.pelleria.app.ui

import com.pelleria.app.data.local.KasSessionEntity
import com.pelleria.app.domain.CartLine

/**
 * Defaults give the starting state: LOGIN phase, an empty cart, the cash method, no sheet,
 * showOpenKas on, and step at 1 while dlStep starts at 0.
 */
data class UiState(
    val phase: Phase = Phase.LOGIN,
    val loginError: String? = null,
    val loginBusy: Boolean = false,
    // download
    val dlStep: Int = 0,
    val dlError: String? = null,
    // cashier
    val step: Int = 1,
    val query: String = "",
    val categoryId: Long = 0,
    val gridMode: Boolean = false,
    val cart: List<CartLine> = emptyList(),
    // coupon
    val coupon: AppliedCoupon? = null,
    val couponMsg: String? = null,
    // customer
    val custName: String = "",
    val custPhone: String = "",
    // payment
    val showCoupons: Boolean = false,
    val method: String = "cash",
    val paidText: String = "",
    val uniqueOn: Boolean = false,
    val uniqueVal: Int = 0,
    val proofPath: String? = null,
    val paying: Boolean = false,
    // post-pay
    val lastReceipt: ReceiptData? = null,
    // sheets & kas
    val sheet: Sheet = Sheet.None,
    val bundleSel: Map<String, Int> = emptyMap(),
    val kasReview: KasSessionEntity? = null,
    val closeBusy: Boolean = false,
    val kasChecking: Boolean = false,
    val kasExt: KasExt = KasExt.Idle,
    val showOpenKas: Boolean = true,
)
