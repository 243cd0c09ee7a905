/*
 * Groups a finished payment's order and customer, its amounts including uniqueCode, paid and
 * change, and its receipt items.
 */
package com.pelleria.app.ui

import com.pelleria.app.print.PoReceiptItem

data class OoPayDone(
    val orderNo: String, val customerName: String, val method: String,
    val subtotal: Double, val discount: Double, val uniqueCode: Int, val total: Double,
    val paid: Double, val change: Double, val atMs: Long,
    val items: List<PoReceiptItem>,
)
