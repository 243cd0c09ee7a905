package com.pelleria.app.domain

import kotlin.math.ceil

/**
 * Pure Pre-Order money & rule math.
 *
 * Stateless and framework-free: everything here is a pure function over
 * plain value inputs.
 *
 * Money rule recap:
 * - Unique code (kode unik) applies to Transfer/QRIS only, cash never gets one.
 */
object PoMath {

    /** Unique-code ceiling -- [0,99]. */
    const val MAX_UNIQUE = 99

    /** Lowercase UUID shape (36 chars). */
    private val UUID_RE = Regex(
        "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$",
    )

    /** QRIS/Transfer permits a unique-code add-on, cash never does. */
    fun uniqueFor(method: String, raw: Int): Int =
        if (method == "qris" || method == "transfer") raw.coerceIn(0, MAX_UNIQUE) else 0

    /** Transfer without proof cannot be recorded. */
    fun proofRequired(method: String): Boolean = method == "transfer"

    /** Only Transfer/QRIS accept a proof image. */
    fun proofAllowed(method: String): Boolean = method == "qris" || method == "transfer"

    /** Amount posted to a kas shift for a stored PO payment term.
     *  A completed PO logs its FULL total; mid-state DP posts only dp_paid. */
    fun createKasAmount(t: PoTotals): Double =
        if (t.status == PoStatus.COMPLETED) t.total else t.dpPaid

    /** Merge per-method payment totals: entries with the same method are
     *  combined by summing cnt and total, keeping first-seen order. */
    fun mergeTotals(a: List<MethodTotal>, b: List<MethodTotal>): List<MethodTotal> {
        // With b empty, a is returned as is, so duplicate methods inside a stay separate.
        if (b.isEmpty()) return a
        val map = linkedMapOf<String, MethodTotal>()
        for (t in a + b) {
            val ex = map[t.method]
            // Methods match by exact string. The first entry keeps its map position, so order
            // follows first appearance.
            map[t.method] = if (ex != null) MethodTotal(t.method, ex.cnt + t.cnt, ex.total + t.total) else t
        }
        return map.values.toList()
    }

    /**
     * PO totals from subtotal, DP inputs, payment method and discount.
     */
    fun create(
        subtotal: Double,
        dpAmountRaw: Double,
        dpPaidRaw: Double,
        method: String,
        uniqueRaw: Int,
        discount: Double = 0.0,
    ): PoTotals {
        val u = uniqueFor(method, uniqueRaw)
        // coerceIn throws when subtotal is negative, since the range 0..subtotal is then empty.
        // Discount comes off before the unique code is added.
        val d = discount.coerceIn(0.0, subtotal)
        val total = subtotal - d + u
        // DP is clamped to [0, total], and total already includes the unique code.
        val dpAmount = minOf(maxOf(dpAmountRaw, 0.0), total)
        // Paid DP only counts when a DP is set, and may carry the unique code on top. Example:
        // subtotal 100000 by transfer with unique 37 gives total 100037; DP 50000 with 60000 paid
        // caps at 50037, leaving 50000 remaining.
        val dpPaid = if (dpAmount > 0.0) minOf(maxOf(dpPaidRaw, 0.0), dpAmount + u) else 0.0
        val status = when {
            // A zero total yields COMPLETED, because 0 >= 0.
            dpPaid >= total -> PoStatus.COMPLETED
            dpPaid > 0.0 -> PoStatus.DP_PAID
            else -> PoStatus.PENDING
        }
        return PoTotals(
            subtotal = subtotal,
            uniqueCode = u,
            total = total,
            dpAmount = dpAmount,
            dpPaid = dpPaid,
            remaining = total - dpPaid,
            status = status,
            discount = d,
        )
    }

    /** Validation of the create sheet; null when valid. */
    fun createError(hasItems: Boolean, subtotal: Double, dpAmountRaw: Double, dpPaidRaw: Double): String? = when {
        // The first failing rule wins, so this order decides which message shows.
        !hasItems -> "Pilih minimal 1 produk"
        dpAmountRaw < 0.0 -> "Nominal DP tidak valid"
        // Compared with subtotal, before discount and unique code.
        dpAmountRaw > subtotal -> "DP tidak boleh melebihi total"
        // A DP paid of 0 or less is accepted as not yet paid.
        dpPaidRaw > 0.0 && dpPaidRaw < dpAmountRaw -> "Bayar DP kurang dari nominal DP"
        else -> null
    }

    /** Effective payment amount shown/charged for a DP term:
     *  dp + unique, or 0 when there is no DP. Cash has no unique code. */
    fun dpDue(dpAmount: Double, method: String, uniqueRaw: Int): Double =
        if (dpAmount > 0.0) dpAmount + uniqueFor(method, uniqueRaw) else 0.0

    /** The preset-DP-percent conversion the create sheet applies. */
    fun dpFromPercent(subtotal: Double, pct: Double): Double = Math.round(subtotal * pct).toDouble()

    /** Amount due for a pelunasan payment: remaining + unique (cash → 0). */
    fun payDue(remaining: Double, method: String, uniqueRaw: Int): Double =
        remaining + uniqueFor(method, uniqueRaw)

    /** Error when the paid amount is below [payDue], else null. */
    fun payError(remaining: Double, method: String, uniqueRaw: Int, paid: Double): String? {
        // For cash the due is just remaining, since uniqueFor returns 0.
        val due = payDue(remaining, method, uniqueRaw)
        return if (paid < due) "Pembayaran kurang (sisa Rp ${Fmt.num(due)})" else null
    }

    /** Change returned on a pelunasan = max(0, paid − due). */
    fun change(paid: Double, due: Double): Double = maxOf(0.0, paid - due)

    /** Quick-amount buttons: exact due + next rounded steps of 10k/50k/100k.
     *  Capped to 4 quick actions. */
    fun quickAmounts(total: Double): List<Double> {
        // Zero or negative totals give no buttons.
        if (total <= 0.0) return emptyList()
        // The set drops rounded steps equal to the total or to each other. Example: 47500 gives
        // 47500, 50000, 100000.
        val buttons = linkedSetOf(total)
        for (bill in listOf(10000.0, 50000.0, 100000.0)) {
            buttons.add(ceil(total / bill) * bill)
        }
        return buttons.take(4)
    }

    /** PO number: "PO-<yyyyMMdd>-<last 5 uuid chars>". */
    fun newPoNo(nowMs: Long, uuid: String): String {
        val date = Fmt.serverDate(nowMs).replace("-", "")
        // The suffix comes from the uuid's end, while the invoice number uses its start.
        val rand = uuid.replace("-", "").takeLast(5).uppercase()
        return "PO-$date-$rand"
    }

    /** Public/scanner invoice: "INV-<yyyyMMdd>-<first 4 uuid chars>". */
    fun newPoInvoice(nowMs: Long, uuid: String): String {
        val date = Fmt.serverDate(nowMs).replace("-", "")
        val rand = uuid.replace("-", "").take(4).uppercase()
        return "INV-$date-$rand"
    }

    /** QR code payload is the random suffix of the PO invoice. */
    fun qrCode(invoiceNo: String): String =
        invoiceNo.trim().substringAfterLast('-', "").uppercase()

    /** Kasir scan normalization -- tolerates a full INV string. */
    fun scanCode(scanned: String): String =
        scanned.trim().substringAfterLast('-').uppercase().filter { it.isLetterOrDigit() }

    /** Kasir scan match: the invoice suffix, uppercased, must equal the code. */
    fun invoiceMatches(invoiceNo: String, code: String): Boolean =
        code.isNotEmpty() && invoiceNo.isNotBlank() && qrCode(invoiceNo) == code

    /** Phone normalization (digit and + only, max 30). */
    fun normPhone(phone: String): String =
        phone.filter { it.isDigit() || it == '+' }.take(30)

    /** Grouping key per customer, preferred by phone. */
    fun customerKey(name: String, phone: String): String {
        val ph = normPhone(phone)
        val nm = name.trim()
        return when {
            // Phone wins over name. The p:/n: prefixes keep a phone and a name with equal text
            // apart. Name is lowercased so case differences group together. Both blank gives an
            // empty key.
            ph.isNotEmpty() -> "p:$ph"
            nm.isNotEmpty() -> "n:${nm.lowercase()}"
            else -> ""
        }
    }

    /** SQL LIKE "contains" pattern from a free text query, with wildcards escaped. */
    fun likePattern(q: String): String =
        "%" + q.trim()
            .replace("\\", "\\\\")
            .replace("%", "\\%")
            .replace("_", "\\_") + "%"

    /** UUID guard (lowercase UUID shape). */
    fun isAppUuid(s: String): Boolean = UUID_RE.matches(s)

    /** Local key for a server row: "srv-<id>". */
    fun serverKey(serverId: Long): String = "srv-$serverId"

    /** Pickup date canonical "YYYY-MM-DD" or "". */
    fun cleanPickup(s: String): String =
        s.trim().takeIf { it.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$")) } ?: ""
}
