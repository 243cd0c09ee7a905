/*
 * Maps one coupon row in the Room table coupons, keyed by an id the caller provides rather than
 * one Room generates.
 */
package com.pelleria.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Validity dates are kept as plain strings, and columns declared nullable may be empty.
 */
@Entity(tableName = "coupons")
data class CouponEntity(
    @PrimaryKey val id: Long,
    val code: String,
    val name: String,
    val type: String,
    val value: Double,
    val minPurchase: Double,
    val maxDiscount: Double?,
    val quota: Int?,
    val usedCount: Int,
    val validFrom: String?,
    val validUntil: String?,
    val productId: Long?,
    val variantId: Long?
)
