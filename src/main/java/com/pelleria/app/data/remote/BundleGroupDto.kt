package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Group bundle dari server.
 */
@Serializable
data class BundleGroupDto(
    val id: Long,
    @SerialName("group_name") val groupName: String = "",
    @SerialName("total_qty") val totalQty: Int = 0,
    @SerialName("bundle_variant_id") val bundleVariantId: Long? = null,
    val pool: List<PoolDto> = emptyList(),
)
