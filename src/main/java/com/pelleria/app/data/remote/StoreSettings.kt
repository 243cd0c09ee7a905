/*
 * Holds a store's profile and receipt settings, decoded by kotlinx.serialization from JSON whose
 * snake_case keys map onto the properties.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, with empty strings,
 * zeros or a default TransferInfo.
 */
@Serializable
data class StoreSettings(
  @SerialName("store_id") val storeId: Long = 0,
  val name: String = "",
  val slug: String = "",
  val address: String = "",
  val phone: String = "",
  @SerialName("receipt_footer") val receiptFooter: String = "",
  @SerialName("tax_percent") val taxPercent: Double = 0.0,
  @SerialName("logo_url") val logoUrl: String = "",
  @SerialName("qris_image") val qrisImage: String = "",
  @SerialName("qris_name") val qrisName: String = "",
  val transfer: TransferInfo = TransferInfo(),
)
