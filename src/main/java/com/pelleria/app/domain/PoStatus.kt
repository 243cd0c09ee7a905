package com.pelleria.app.domain

/**
 * Stored `status` values on a PO order.
 */
object PoStatus {
    /**
     * Stored strings. PoMath.create only ever yields the first three.
     */
    const val PENDING = "pending"
    const val DP_PAID = "dp_paid"
    const val COMPLETED = "completed"
    const val CANCELLED = "cancelled"
    const val PICKED_UP = "picked_up"

    /** Is the PO still settling? (pending|dp_paid). */
    fun isOpen(s: String): Boolean = s == PENDING || s == DP_PAID

    /** Display label for a status; unknown values are returned as is. */
    fun label(s: String): String = when (s) {
        // Unknown statuses fall through unchanged, so a new value still renders.
        PENDING -> "🕐 Pending"
        DP_PAID -> "💰 DP Dibayar"
        COMPLETED -> "✅ Lunas"
        CANCELLED -> "❌ Batal"
        PICKED_UP -> "📦 Diambil"
        else -> s
    }
}
