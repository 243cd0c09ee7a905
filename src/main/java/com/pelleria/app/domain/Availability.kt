/*
 * Decides whether a product counts as in stock. Bundles go to BundleLogic and plain products to
 * StockBook counts; a variant product is available when any one variant qualifies.
 */
package com.pelleria.app.domain

import com.pelleria.app.data.local.ProductEntity
import com.pelleria.app.data.local.VariantEntity

object Availability {
    fun isAvailable(cat: Catalog, st: StockBook, p: ProductEntity): Boolean {
        val vars: List<VariantEntity> = cat.variantsByProduct[p.id].orEmpty()
        return when {
            p.isBundle && p.hasVariants && vars.isNotEmpty() ->
                vars.any { BundleLogic.bundleOk(cat, st, p.id, it.id) }
            // A bundle flagged with variants but with none listed ends up here and is checked with
            // a null variant.
            p.isBundle -> BundleLogic.bundleOk(cat, st, p.id, null)
            p.hasVariants -> vars.any { st.left(p.id, it.id) > 0 }
            else -> st.left(p.id, null) > 0
        }
    }
}
