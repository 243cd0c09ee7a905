package com.pelleria.app.ui.screens

/**
 * Pre-derived display attributes for one product row.
 */
class ProductView(
    val priceText: String,
    val tag: String?,
    val tagIsBundle: Boolean,
    val stockText: String,
    val stockKind: Int,
    val available: Boolean,
    val inCart: Int,
)
