/*
 * Holds the subtotal, coupon discount, an integer unique amount and the total together.
 */
package com.pelleria.app.ui

data class Totals(val subtotal: Double, val couponDiscount: Double, val unique: Int, val total: Double)
