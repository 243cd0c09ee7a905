/*
 * Holds an in-memory snapshot of categories, products, variants, bundle groups and coupons, and
 * derives lookups from it. The id index is built eagerly, the stock map lazily on first access,
 * and bundle groups and labels are computed on each call.
 */
package com.pelleria.app.domain

import com.pelleria.app.data.local.CategoryEntity
import com.pelleria.app.data.local.CouponEntity
import com.pelleria.app.data.local.ProductEntity
import com.pelleria.app.data.local.VariantEntity

class Catalog(
    val categories: List<CategoryEntity>,
    val products: List<ProductEntity>,
    val variantsByProduct: Map<Long, List<VariantEntity>>,
    val groupsByBundle: Map<Long, List<GroupWithPool>>,
    val coupons: List<CouponEntity>,
) {
    val productById: Map<Long, ProductEntity> = products.associateBy { it.id }

    /**
     * Product entries use a null variant id and variant entries are written after them, each keyed
     * through stockKey.
     */
    val baseStock: Map<String, Double> by lazy {
        val m = HashMap<String, Double>()
        for (p in products) m[stockKey(p.id, null)] = p.stock
        for ((pid, vs) in variantsByProduct) for (v in vs) m[stockKey(pid, v.id)] = v.stock
        m
    }

    /** Groups of a bundle, filtered for the chosen bundle variant. */
    fun groupsFor(bundleId: Long, variantId: Long?): List<GroupWithPool> {
        val all = groupsByBundle[bundleId].orEmpty()
        // Groups with no bundleVariantId apply to every variant. Others apply only on a matching
        // variantId, so a null variantId keeps only the shared groups.
        return all.filter { g ->
            g.group.bundleVariantId == null ||
                (variantId != null && g.group.bundleVariantId == variantId)
        }
    }

    fun productLabel(productId: Long?, variantId: Long?): String {
        val parent = if (productId != null) productById[productId] else null
        val variant = if (variantId != null) variantsByProduct.values.asSequence().flatten()
            .firstOrNull { it.id == variantId } else null
        // Falls back to a fixed placeholder name when the product id is null or unknown.
        val name = parent?.name ?: "produk tertentu"
        return if (variant != null) "$name – ${variant.name}" else name
    }
}
