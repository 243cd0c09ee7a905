package com.pelleria.app.domain

/** Aturan metode pembayaran. */
object PaymentRules {

    /** Bukti transfer WAJIB utk transfer. */
    fun proofRequired(method: String): Boolean = method == "transfer"

    /** Lampiran bukti hanya enable utk qris/transfer. */
    fun proofAllowed(method: String): Boolean = method == "qris" || method == "transfer"

    /** Bayar disabled sampai lunas: cash → dibayar ≥ total; transfer → + bukti wajib. */
    fun canPay(method: String, total: Double, paid: Double, hasProof: Boolean, hasItems: Boolean): Boolean {
        if (!hasItems) return false
        // Cash ignores proof; a total of 50000 with 49999 paid stays blocked.
        if (method == "cash") return paid >= total
        // Other methods ignore paid; only transfer needs proof.
        return !proofRequired(method) || hasProof
    }
}
