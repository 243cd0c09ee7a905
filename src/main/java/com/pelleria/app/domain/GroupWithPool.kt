package com.pelleria.app.domain

import com.pelleria.app.data.local.BundleGroupEntity
import com.pelleria.app.data.local.BundlePoolEntity

/** Grup bundling + pilihan pool-nya. */
data class GroupWithPool(
    val group: BundleGroupEntity,
    val pool: List<BundlePoolEntity>,
)
