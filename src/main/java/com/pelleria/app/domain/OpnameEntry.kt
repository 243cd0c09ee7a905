package com.pelleria.app.domain

/** Sebaris hasil hitung stock opname: sistem vs fisik (+selisih = diff). */
data class OpnameEntry(
    val productId: Long,
    val variantId: Long?,
    val name: String,
    val variantName: String,
    val expected: Int,
    val counted: Int,
    val countedAtMs: Long,
) {
    /**
     * Negative when fewer are counted: expected 10 and counted 7 give -3.
     */
    val diff: Int get() = counted - expected
}
