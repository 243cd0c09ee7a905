package com.pelleria.app.data.local

/**
 * Stock is a Double, so it can hold fractional amounts; barcode and imageUrl may be null.
 */
data class VariantEntity(
    val id: Long,
    val productId: Long,
    val name: String,
    val price: Double,
    val stock: Double,
    val barcode: String?,
    val imageUrl: String?
)
