/*
 * Outcome of coupon validation; message carries any failure reason.
 */
package com.pelleria.app.domain

data class CouponResult(
    val ok: Boolean,
    val discount: Double = 0.0,
    val info: String = "",
    val message: String = "",
)
