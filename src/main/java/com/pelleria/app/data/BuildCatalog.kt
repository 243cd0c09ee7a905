/*
 * Assembles the in-memory catalog from the two staged triples. Variants are indexed by product,
 * and bundle groups, each paired with its pool entries, by bundle id. Categories, products and
 * coupons pass through unchanged.
 */
package com.pelleria.app.data

import com.pelleria.app.data.local.BundleGroupEntity
import com.pelleria.app.data.local.BundlePoolEntity
import com.pelleria.app.data.local.CategoryEntity
import com.pelleria.app.data.local.CouponEntity
import com.pelleria.app.data.local.ProductEntity
import com.pelleria.app.data.local.VariantEntity
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.GroupWithPool

internal fun buildCatalog(
    stage1: Triple<List<CategoryEntity>, List<ProductEntity>, List<VariantEntity>>,
    stage2: Triple<List<BundleGroupEntity>, List<BundlePoolEntity>, List<CouponEntity>>,
): Catalog {
    val (cats, products, variants) = stage1
    val (groups, pools, coupons) = stage2
    // Group pool entries into their parent BundleGroups
    val poolsByGroup = pools.groupBy { it.groupId }
    // orEmpty gives a group without pool entries an empty list instead of null.
    val groupsWithPool = groups.map { g -> GroupWithPool(g, poolsByGroup[g.id].orEmpty()) }
    // Bundles and products with no groups or variants get no key in these maps.
    val groupsByBundle = groupsWithPool.groupBy { it.group.bundleId }
    val variantsByProduct = variants.groupBy { it.productId }
    return Catalog(
        categories = cats,
        products = products,
        variantsByProduct = variantsByProduct,
        groupsByBundle = groupsByBundle,
        coupons = coupons,
    )
}
