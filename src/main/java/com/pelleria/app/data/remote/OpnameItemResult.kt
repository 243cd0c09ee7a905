package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Hasil push satu baris opname. `before`/`after` boleh kosong; semua field punya
 * default bila tidak dikirim.
 */
@Serializable
data class OpnameItemResult(
    @SerialName("product_id") val productId: Long = 0,
    @SerialName("variant_id") val variantId: Long? = null,
    val status: String = "",
    val before: Int? = null,
    val after: Int? = null,
    val diff: Int = 0
)
