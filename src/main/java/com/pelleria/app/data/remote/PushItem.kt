/*
 * Defines the serialized JSON shape of one pushed line item.
 */
package com.pelleria.app.data.remote

import com.pelleria.app.domain.BundleSel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only productId, qty and price are required; the rest default to no variant, not a bundle and an
 * empty selection list.
 */
@Serializable
data class PushItem(
    @SerialName("product_id") val productId: Long,
    @SerialName("variant_id") val variantId: Long? = null,
    val qty: Int,
    val price: Double,
    @SerialName("is_bundle") val isBundle: Boolean = false,
    @SerialName("bundle_selections") val bundleSelections: List<BundleSel> = emptyList(),
)
