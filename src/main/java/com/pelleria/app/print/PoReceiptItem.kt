package com.pelleria.app.print

/** One line on the PO receipt. */
data class PoReceiptItem(
    val name: String,
    val variantName: String,
    val qty: Int,
    val price: Double
)
