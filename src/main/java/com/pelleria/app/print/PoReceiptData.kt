package com.pelleria.app.print

/** Data printed on a purchase-order receipt. */
data class PoReceiptData(
    val poNo: String,
    val status: String,
    val cashier: String,
    val customerName: String,
    val pickupDate: String,
    val createdAtMs: Long,
    val subtotal: Double,
    val dpAmount: Double,
    val dpPaid: Double,
    val total: Double,
    val remaining: Double,
    val notes: String,
    val items: List<PoReceiptItem>,
    val invoiceNo: String = "",
    val discount: Double = 0.0,
    val couponCode: String = ""
)
