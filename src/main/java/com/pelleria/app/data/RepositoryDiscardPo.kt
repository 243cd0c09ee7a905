package com.pelleria.app.data

/** Buang PO berikut item dan histori operasinya. */
suspend fun Repository.discardPoRows(uuid: String) {
    // Items and ops are deleted first, so stopping midway never leaves them without their PO.
    poDao.deleteItemsOf(uuid)
    poDao.deleteOpsOf(uuid)
    poDao.deletePo(uuid)
}
