package com.pelleria.app.print

/** Data struk untuk pesanan pelanggan. */
data class OoReceiptData(
    val orderNo: String,
    val cashier: String,
    val customerName: String,
    val atMs: Long,
    val method: String,
    val items: List<PoReceiptItem>,
    val subtotal: Double,
    val discount: Double,
    val uniqueCode: Int,
    val total: Double,
    val paid: Double,
    val change: Double,
)
