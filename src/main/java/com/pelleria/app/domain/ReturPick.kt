/*
 * Pairs one sale line with a chosen return quantity; ReturMath.validate rejects qty above
 * line.max.
 */
package com.pelleria.app.domain

data class ReturPick(
    val line: ReturLine,
    val qty: Int,
    val toStock: Boolean,
)
