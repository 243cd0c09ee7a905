package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snapshot of the `features` object. Every flag defaults to false.
 */
@Serializable
data class Features(
    @SerialName("qris_dynamic") val qrisDynamic: Boolean = false,
    val retur: Boolean = false,
    val opname: Boolean = false,
    val po: Boolean = false,
    @SerialName("online_orders") val onlineOrders: Boolean = false,
)
