package com.pelleria.app.ui

/**
 * Kupon yang sedang dipakai di keranjang: id dan kode dari katalog, keterangan dan diskon hasil
 * CouponEngine (dihitung ulang setiap keranjang berubah).
 */
data class AppliedCoupon(val id: Long, val code: String, val info: String, val discount: Double)
