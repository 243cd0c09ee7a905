/*
 * Formats Rupiah amounts and dates for display, and converts timestamps to and from the server's
 * "yyyy-MM-dd HH:mm:ss" text in Asia/Jakarta time. Each call builds a new DecimalFormat or
 * SimpleDateFormat, so callers never share a formatter instance.
 */
package com.pelleria.app.domain

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Fmt — angka Rupiah & tanggal; waktu server dalam WIB. */
object Fmt {
    val WIB: TimeZone = TimeZone.getTimeZone("Asia/Jakarta")
    val ID: Locale = Locale.forLanguageTag("id-ID")

    // DecimalFormat dengan grouping '.' & desimal ',' dibentuk langsung dari
    // DecimalFormatSymbols(ID).
    private fun df(): DecimalFormat =
        DecimalFormat("#,##0", DecimalFormatSymbols(ID).apply { groupingSeparator = '.'; decimalSeparator = ',' })
    /**
     * Rounds half up to a whole number before formatting, so 1234567.5 becomes "1.234.568" and no
     * decimals are ever shown.
     */
    fun num(n: Double): String = df().format(Math.round(n))
    fun rp(n: Double): String = "Rp " + num(n)

    private fun sdf(pattern: String, tz: TimeZone? = null) =
        SimpleDateFormat(pattern, ID).apply { tz?.let { timeZone = it } }

    fun serverTime(ms: Long): String = sdf("yyyy-MM-dd HH:mm:ss", WIB).format(Date(ms))
    fun serverDate(ms: Long): String = sdf("yyyy-MM-dd", WIB).format(Date(ms))
    /** Terbalik dari [serverTime]: "yyyy-MM-dd HH:mm:ss" (WIB) → ms; null bila gagal urai. */
    fun parseServerTime(s: String): Long? =
        try { sdf("yyyy-MM-dd HH:mm:ss", WIB).parse(s)?.time } catch (e: Exception) { null }
    /**
     * No time zone is passed here, so hm, longDate and dmyHm use the device's default zone, unlike
     * the WIB-pinned server helpers.
     */
    fun hm(ms: Long): String = sdf("HH:mm").format(Date(ms))
    fun longDate(ms: Long): String = sdf("EEEE, d MMMM yyyy").format(Date(ms))
    fun dmyHm(ms: Long): String = sdf("dd/MM/yyyy HH:mm").format(Date(ms))
    /**
     * Reorders a yyyy-MM-dd value into dd/MM/yyyy; if parsing fails, the input comes back
     * unchanged.
     */
    fun dmy(yyyyMmDd: String): String =
        try { sdf("dd/MM/yyyy").format(sdf("yyyy-MM-dd").parse(yyyyMmDd)!!) } catch (e: Exception) { yyyyMmDd }

    /**
     * Unknown method codes are returned as they are.
     */
    fun methodLabel(m: String) = when (m) { "cash" -> "Tunai"; "transfer" -> "Transfer"; "qris" -> "QRIS"; else -> m }
}
