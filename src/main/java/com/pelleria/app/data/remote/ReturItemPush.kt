package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Satu item barang dalam retur. */
@Serializable
data class ReturItemPush(
    @SerialName("product_id")      val productId     : Long,
    @SerialName("variant_id")      val variantId     : Long?  = null,
    val qty                        : Int,
    val price                      : Double,
    @SerialName("return_to_stock") val returnToStock : Boolean,
    @SerialName("product_name")    val productName   : String = "",
    @SerialName("variant_name")    val variantName   : String = "",
)
