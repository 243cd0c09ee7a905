/*
 * Pairs per-method totals for sales with those for returns.
 */
package com.pelleria.app.domain

data class ExternalTotals(
    val sales: List<MethodTotal>,
    val returs: List<MethodTotal>,
)
