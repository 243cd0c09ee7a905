package com.pelleria.app.domain

/** Kunci stok: `productId:variantId` (varian 0 = polos). */
fun stockKey(pid: Long, vid: Long?): String = "$pid:${vid ?: 0L}"
