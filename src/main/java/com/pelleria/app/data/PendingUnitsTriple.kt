package com.pelleria.app.data

import com.pelleria.app.data.local.OpnameItemEntity
import com.pelleria.app.data.local.OutboxItemEntity
import com.pelleria.app.data.local.ReturItemEntity

/**
 * Kumpulkan baris outbox, retur, dan opname yang masih menggantung jadi satu Triple.
 * Murni.
 */
internal fun pendingUnitsTriple(
    outbox: List<OutboxItemEntity>,
    retur: List<ReturItemEntity>,
    opname: List<OpnameItemEntity>,
) = Triple(outbox, retur, opname)
