/*
 * Packs bundle groups, pools and coupons into one triple, the second input buildCatalog
 * destructures.
 */
package com.pelleria.app.data

import com.pelleria.app.data.local.BundleGroupEntity
import com.pelleria.app.data.local.BundlePoolEntity
import com.pelleria.app.data.local.CouponEntity

internal fun catalogStage2(
    groups: List<BundleGroupEntity>, pools: List<BundlePoolEntity>, coupons: List<CouponEntity>,
) = Triple(groups, pools, coupons)
