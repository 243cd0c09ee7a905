package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Satu baris hasil hitung opname per produk; varian dibedakan lewat `variantId`.
 * `countedAt` = timestamp saat barang dihitung.
 */
@Serializable
data class OpnameItemPush(
    @SerialName("product_id") val productId: Long,
    @SerialName("variant_id") val variantId: Long? = null,
    val counted: Int,
    @SerialName("counted_at") val countedAt: String
)
