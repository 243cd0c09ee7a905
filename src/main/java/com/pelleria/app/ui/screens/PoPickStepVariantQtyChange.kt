/*
 * Variant quantity callback that passes each new quantity to poPickStepSetQty with both product p
 * and variant v, not a null variant.
 */
package com.pelleria.app.ui.screens

import com.pelleria.app.data.local.ProductEntity
import com.pelleria.app.data.local.VariantEntity
import com.pelleria.app.domain.PoLine

internal class PoPickStepVariantQtyChange(
    private val p: ProductEntity,
    private val v: VariantEntity,
    private val lines: MutableList<PoLine>,
) : (Int) -> Unit {
    override fun invoke(q: Int) { poPickStepSetQty(lines, p, v, q) }
}
