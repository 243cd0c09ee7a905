/*
 * Converts a server catalog payload into lists of local entities, returned together as one
 * CatalogEntities. Categories, products and coupons map one item to one entity. Variants are
 * pulled out of their products. Bundle groups and their pool options are flattened from a map
 * keyed by bundle id. Each call builds fresh lists and keeps no state between calls.
 */
package com.pelleria.app.data

import com.pelleria.app.data.local.BundleGroupEntity
import com.pelleria.app.data.local.BundlePoolEntity
import com.pelleria.app.data.local.CategoryEntity
import com.pelleria.app.data.local.CouponEntity
import com.pelleria.app.data.local.ProductEntity
import com.pelleria.app.data.local.VariantEntity
import com.pelleria.app.data.remote.CatalogData

/**
 * CatalogMapper — maps the server [CatalogData] DTOs into local entities.
 */

/**
 * Map the server catalog payload into entities ready to seed/merge in the local store.
 * Bundle entries whose key is not a number are skipped.
 */
fun CatalogData.toEntities(): CatalogEntities {
    val categories = this.categories.map { c ->
        CategoryEntity(id = c.id, name = c.name)
    }

    val products = this.products.map { p ->
        ProductEntity(
            id = p.id,
            name = p.name,
            price = p.price,
            stock = p.stock,
            emoji = p.emoji,
            imageUrl = p.imageUrl,
            unit = p.unit,
            barcode = p.barcode,
            minStock = p.minStock,
            categoryId = p.categoryId,
            hasVariants = p.hasVariants,
            isBundle = p.isBundle,
            fullImageUrl = p.fullImageUrl
        )
    }

    // Each variant takes productId from the product it is nested in, so the list runs in product
    // order, then variant order.
    val variants = this.products.flatMap { p ->
        p.variants.map { v ->
            VariantEntity(
                id = v.id,
                productId = p.id,
                name = v.name,
                price = v.price,
                stock = v.stock,
                barcode = v.barcode,
                imageUrl = v.imageUrl
            )
        }
    }

    // Groups and pool rows are built in the same loop, so both lists follow the map's iteration
    // order.
    val groups = mutableListOf<BundleGroupEntity>()
    val pool = mutableListOf<BundlePoolEntity>()
    for ((key, groupList) in this.bundles) {
        // A key such as "12" becomes bundle 12, but a key like "abc" skips its whole group list,
        // so none of its groups or pool rows appear.
        val bundleId = key.toLongOrNull() ?: continue
        // sortIndex is the group's position within its own bundle and starts again at 0 for each
        // bundle.
        groupList.forEachIndexed { i, g ->
            groups.add(
                BundleGroupEntity(
                    id = g.id,
                    bundleId = bundleId,
                    groupName = g.groupName,
                    totalQty = g.totalQty,
                    bundleVariantId = g.bundleVariantId,
                    sortIndex = i
                )
            )
            // rowId is read from pool.size before the add, so numbering runs across all bundles in
            // this call. For example, a group with two options gets rowIds 1 and 2, and the next
            // group's first option gets 3 with sortIndex 0.
            g.pool.forEachIndexed { pi, opt ->
                pool.add(
                    BundlePoolEntity(
                        // rowId is the pool table's only key, so each row gets its own number.
                        rowId = pool.size.toLong() + 1,
                        groupId = g.id,
                        productId = opt.productId,
                        variantId = opt.variantId,
                        productName = opt.productName,
                        variantName = opt.variantName,
                        emoji = opt.emoji,
                        sortIndex = pi
                    )
                )
            }
        }
    }

    // Codes are stored uppercase. Blank validFrom or validUntil strings become null, and null
    // values stay null.
    val coupons = this.coupons.map { c ->
        CouponEntity(
            id = c.id,
            code = c.code.uppercase(),
            name = c.name,
            type = c.type,
            value = c.value,
            minPurchase = c.minPurchase,
            maxDiscount = c.maxDiscount,
            quota = c.quota,
            usedCount = c.usedCount,
            validFrom = c.validFrom?.ifBlank { null },
            validUntil = c.validUntil?.ifBlank { null },
            productId = c.productId,
            variantId = c.variantId
        )
    }

    return CatalogEntities(categories, products, variants, groups, pool, coupons)
}
