package com.pelleria.app.data

import com.pelleria.app.data.local.BundleGroupEntity
import com.pelleria.app.data.local.BundlePoolEntity
import com.pelleria.app.data.local.CategoryEntity
import com.pelleria.app.data.local.CouponEntity
import com.pelleria.app.data.local.ProductEntity
import com.pelleria.app.data.local.VariantEntity

/** Local entities mapped from a server catalog payload. */
class CatalogEntities(
    val categories: List<CategoryEntity>,
    val products: List<ProductEntity>,
    val variants: List<VariantEntity>,
    val groups: List<BundleGroupEntity>,
    val pool: List<BundlePoolEntity>,
    val coupons: List<CouponEntity>
)
