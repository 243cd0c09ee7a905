/*
 * Defines the online order status codes and their display helpers. FLOW is the linear progression
 * ending at completed, and cancelled sits outside it. isFinal treats completed and cancelled as
 * terminal. isStatusTarget accepts cancelled but excludes completed, so completed is never a valid
 * status-change target.
 */
package com.pelleria.app.domain

/** Status pesanan online. */
object OoStatus {
    const val PENDING = "pending"
    const val CONFIRMED = "confirmed"
    const val PROCESSING = "processing"
    const val READY = "ready"
    const val CANCELLED = "cancelled"
    const val COMPLETED = "completed"

    /** Urutan linear status pesanan. */
    val FLOW = listOf(PENDING, CONFIRMED, PROCESSING, READY, COMPLETED)

    /** Status yang boleh menjadi target ubah-status. */
    fun isStatusTarget(s: String): Boolean =
        s == PENDING || s == CONFIRMED || s == PROCESSING || s == READY || s == CANCELLED

    /**
     * Confirmed displays as "Diproses". Unknown codes are returned unchanged as their own label.
     */
    fun label(s: String) = when (s) {
        PENDING -> "Menunggu"; CONFIRMED -> "Diproses"; PROCESSING -> "Pembayaran"
        READY -> "Pengambilan"; COMPLETED -> "Selesai"; CANCELLED -> "Dibatalkan"; else -> s
    }

    /**
     * Any unrecognised status falls back to a bullet.
     */
    fun icon(s: String) = when (s) {
        PENDING -> "\uD83D\uDD50"; CONFIRMED -> "⚙️"; PROCESSING -> "💳"; READY -> "📦"
        COMPLETED -> "🎉"; CANCELLED -> "❌"; else -> "•"
    }

    /** Status final = selesai atau dibatalkan. */
    fun isFinal(s: String) = s == COMPLETED || s == CANCELLED
}
