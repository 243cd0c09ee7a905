package com.pelleria.app.data

/** Buang TO lama beserta item dan op-nya. */
internal suspend fun Repository.purgeOldOo(old: List<Long>) {
    // Items and ops are deleted first, so stopping midway never leaves them without their order.
    db.oo().deleteItems(old)
    db.oo().deleteOps(old)
    db.oo().deleteOrders(old)
}
