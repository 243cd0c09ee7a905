package com.pelleria.app.data

/** Buang PO lama beserta item dan op-nya. */
internal suspend fun Repository.purgeOldPo(old: List<String>) {
    // Items and ops are deleted first, so stopping midway never leaves them without their PO.
    poDao.deleteItems(old)
    poDao.deleteOps(old)
    poDao.deletePos(old)
}
