package com.pelleria.app.domain

/** A cart line identified by [key]. */
data class CartLine(
    val key: String,
    val productId: Long,
    val variantId: Long?,
    val name: String,
    val variantName: String,
    val emoji: String,
    val price: Double,
    val qty: Int,
    val bundle: List<BundleSel>? = null,
)
