/*
 * Holds two lists of per-method totals, one for sales and one for returns (`returs`), for
 * kotlinx.serialization.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Both lists default to empty, so input missing either field still decodes.
 */
@Serializable
data class KasExternalData(
    val sales: List<MethodTotalDto> = emptyList(),
    val returs: List<MethodTotalDto> = emptyList(),
)
