/*
 * Packs categories, products and variants into one triple, the first input buildCatalog
 * destructures.
 */
package com.pelleria.app.data

import com.pelleria.app.data.local.CategoryEntity
import com.pelleria.app.data.local.ProductEntity
import com.pelleria.app.data.local.VariantEntity

internal fun catalogStage1(
    cats: List<CategoryEntity>, products: List<ProductEntity>, variants: List<VariantEntity>,
) = Triple(cats, products, variants)
