package com.pelleria.app.ui

import com.pelleria.app.domain.PaymentRules
import com.pelleria.app.print.QrMatrix
import com.pelleria.app.print.QrRaster
import com.pelleria.app.print.RasterImage
import kotlin.math.max
import kotlin.math.min

private const val PAPER_DOTS_58MM = 384

// Kode unik hanya ditambahkan untuk metode non-tunai.
fun UiState.totals(): Totals {
    val sub = cart.sumOf { it.price * it.qty }
    // Discount is capped at the subtotal: subtotal 10000 with coupon 15000 gives discount 10000.
    val disc = min(coupon?.discount ?: 0.0, sub)
    val kode = if (method != "cash" && uniqueOn) uniqueVal else 0
    // The total is floored at zero.
    return Totals(sub, disc, kode, max(0.0, sub - disc + kode))
}

// Tombol bayar aktif bila tidak sedang membayar dan PaymentRules mengizinkan.
fun UiState.canPay(): Boolean = !paying &&
    PaymentRules.canPay(method, totals().total, paidText.toDoubleOrNull() ?: 0.0, proofPath != null, cart.isNotEmpty())

/**
 * Any failure while building or packing the QR yields null instead of throwing.
 */
internal fun printPoQr(qrCode: String): RasterImage? = runCatching {
        QrRaster.pack(QrMatrix.modules(qrCode), paperDots = PAPER_DOTS_58MM)
    }.getOrNull()
