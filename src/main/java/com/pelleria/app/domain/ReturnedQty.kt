package com.pelleria.app.domain

/** Total qty yang sudah pernah diretur per varian-stok (dari server dan/atau antrean tunggu). */
data class ReturnedQty(val productId: Long, val variantId: Long?, val qty: Int)
