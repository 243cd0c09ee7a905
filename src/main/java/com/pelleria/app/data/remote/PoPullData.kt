/*
 * Holds pull results; fields missing from the input decode to their defaults, so a missing changed
 * flag reads as true.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoPullData(
    val changed: Boolean = true,
    val hash: String = "",
    val pos: List<PoServerDto> = emptyList(),
    val customers: List<CustomerDto> = emptyList(),
)
