/*
 * Product quantity callback that passes each new quantity to poPickStepSetQty for p with a null
 * variant.
 */
package com.pelleria.app.ui.screens

import com.pelleria.app.data.local.ProductEntity
import com.pelleria.app.domain.PoLine

internal class PoPickStepQtyChange(
    private val p: ProductEntity,
    private val lines: MutableList<PoLine>,
) : (Int) -> Unit {
    override fun invoke(q: Int) { poPickStepSetQty(lines, p, null, q) }
}
