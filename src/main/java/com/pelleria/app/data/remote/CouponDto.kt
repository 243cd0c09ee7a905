package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Kupon dari katalog server; only id is required, SerialName maps the snake_case keys. */
@Serializable
data class CouponDto(
    val id: Long,
    val code: String = "",
    val name: String = "",
    val type: String = "",
    val value: Double = 0.0,
    @SerialName("min_purchase") val minPurchase: Double = 0.0,
    @SerialName("max_discount") val maxDiscount: Double? = null,
    val quota: Int? = null,
    @SerialName("used_count") val usedCount: Int = 0,
    @SerialName("valid_from") val validFrom: String? = null,
    @SerialName("valid_until") val validUntil: String? = null,
    @SerialName("product_id") val productId: Long? = null,
    @SerialName("variant_id") val variantId: Long? = null,
)
