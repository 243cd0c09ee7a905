/*
 * Serializable pull payload; absent JSON fields decode as changed true, empty hash, no orders.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OoPullData(
    val changed: Boolean = true,
    val hash: String = "",
    val orders: List<OoServerDto> = emptyList()
)
