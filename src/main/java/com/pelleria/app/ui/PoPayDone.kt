package com.pelleria.app.ui

/** Hasil pembayaran purchase-order. */
data class PoPayDone(
    val poNo: String,
    val due: Double,     // tagihan
    val paid: Double,    // nominal yang dibayarkan
    val change: Double,  // kembalian
    val invoiceNo: String = "",  // nomor invoice
    val discount: Double = 0.0,  // diskon kupon
    val couponCode: String = ""  // kode kupon yang dipakai
)
