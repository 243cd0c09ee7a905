/*
 * Builds the shift-close cash reconciliation report as a list of RLine values, then turns that
 * list into plain text or ESC/POS bytes. lines() lays down the header, sales recap, cash and
 * non-cash reconciliation, server notes, optional notes and a signature block in that order, and
 * uses the same width for separators and for wrapped or two-column rows. plainText() should get
 * that same width so its centring matches. escPos() sends each line through EscPosBuilder, setting
 * alignment and weight before the text, and ends with a cut.
 */
package com.pelleria.app.print

import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.KasMath
import com.pelleria.app.domain.KasSummary
import kotlin.math.abs
import kotlin.math.max

/**
 * Builder laporan rekonsiliasi kas (tutup shift). Bentuk logis ([RLine]) lalu
 * render plain / ESC-POS.
 */
object KasReportBuilder {

    /** Label selisih catatan vs fisik. */
    fun diffLabel(diff: Double): String = when (KasMath.diffKind(diff)) {
        // Kind 0 prints an empty label, kind 1 prints the difference with a plus sign, and any
        // other kind prints the absolute amount with a minus sign; for example, -5000 gives "-" +
        // Fmt.rp(5000) + " (Kurang)".
        0 -> ""
        1 -> "+" + Fmt.rp(diff) + ""
        else -> "-" + Fmt.rp(abs(diff)) + " (Kurang)"
    }

    /**
     * Bentuk baris laporan kas shift [summary]. Default [width] 32.
     */
    fun lines(
        storeName: String,
        cashier: String,
        openedAtMs: Long,
        closedAtMs: Long,
        summary: KasSummary,
        closingBalance: Double,
        notes: String?,
        width: Int = 32,
        closedBy: String? = null,
    ): List<RLine> {
        val out = mutableListOf<RLine>()
        // One separator object, made of width dashes (32 by default), is added again after each
        // section.
        val sep = RLine("-".repeat(width))
        // The closing balance is the first argument and the expected amount is the second.
        val diff = KasMath.difference(closingBalance, summary.expected)

        out += RLine(storeName.ifBlank { "Toko" }, align = 1, bold = true)
        out += RLine("LAPORAN PENUTUPAN KAS", align = 1, bold = true)
        out += RLine(Fmt.dmyHm(closedAtMs), align = 1)
        out += sep

        out += RLine("Kasir: $cashier")
        // Added only when someone other than the cashier closed the shift, so the same name is not
        // printed twice.
        if (!closedBy.isNullOrBlank() && closedBy != cashier) out += RLine("Ditutup: $closedBy")
        out += RLine(ReceiptBuilder.two("Buka: ${Fmt.hm(openedAtMs)}", "Tutup: ${Fmt.hm(closedAtMs)}", width))
        out += sep

        out += RLine("REKAP PENJUALAN", bold = true)
        // This local helper appends a two-column row at the report width; it uses out and width
        // from the enclosing function.
        fun tw(label: String, value: String, bold: Boolean = false) =
            out.add(RLine(ReceiptBuilder.two(label, value, width), bold = bold))
        tw("Tunai (${summary.cashCount}", Fmt.num(summary.cashSales))
        tw("QRIS (${summary.qrisCount}", Fmt.num(summary.qrisSales))
        tw("Transfer (${summary.transferCount}", Fmt.num(summary.transferSales))
        tw("Total (${summary.allCount}", Fmt.num(summary.allSales), bold = true)
        // The return rows and the net-sales row appear only when returAll is above zero.
        if (summary.returAll > 0) {
            tw("- Retur (${summary.returCount}", Fmt.num(summary.returAll))
            tw("Penjualan bersih", Fmt.num(summary.netSales), bold = true)
        }
        out += sep

        // kas tunai: uang laci dihitung VS saldo yang seharusnya (buka + tunai bersih + kas masuk - kas keluar)
        out += RLine("REKONSILIASI KAS TUNAI", bold = true)
        tw("Saldo awal", Fmt.num(summary.openingBalance))
        tw("+ Penjualan tunai", Fmt.num(summary.cashSales))
        // The optional adjustments are printed only when above zero, so amounts of zero leave no
        // rows.
        if (summary.returCash > 0) tw("- Retur tunai", Fmt.num(summary.returCash))
        if (summary.kasIn > 0) tw("+ Kas masuk", Fmt.num(summary.kasIn))
        if (summary.kasOut > 0) tw("- Kas keluar", Fmt.num(summary.kasOut))
        tw("", Fmt.num(summary.expected), bold = true)
        tw("Saldo fisik", Fmt.num(closingBalance), bold = true)
        tw("Selisih", diffLabel(diff), bold = true)
        out += sep

        out += RLine("REKONSILIASI NON TUNAI", bold = true)
        tw("QRIS", Fmt.num(summary.qrisSales))
        tw("Transfer", Fmt.num(summary.transferSales))
        if (summary.returNonCash > 0) tw("- Retur non tunai", Fmt.num(summary.returNonCash))
        tw("Total non tunai", Fmt.num(summary.netNonCash), bold = true)
        out += sep

        // Catatan transaksi dari perangkat/web lain.
        if (!summary.extChecked) {
            // When the server was not checked, a wrapped warning takes the place of the
            // external-transaction notes.
            ReceiptBuilder.wrap("*Server tidak dicek: transaksi dari web/perangkat lain tidak ikut.", width)
                .forEach { out += RLine(it) }
            out += sep
        } else {
            val notes = mutableListOf<String>()
            if (summary.extSalesCount + summary.extReturCount > 0) {
                notes += "Termasuk ${summary.extSalesCount} penjualan & ${summary.extReturCount} retur dari web/perangkat lain."
            }
            // A timestamp of 0 or below is treated as absent.
            if (summary.extAtMs > 0) notes += "Data server per ${Fmt.hm(summary.extAtMs)}."
            // The separator is added only when at least one note was printed, so an empty section
            // leaves no extra rule.
            if (notes.isNotEmpty()) {
                notes.forEach { n -> ReceiptBuilder.wrap("*$n", width).forEach { out += RLine(it) } }
                out += sep
            }
        }

        // This refers to the notes parameter, because the local notes list is scoped to the else
        // branch above.
        if (!notes.isNullOrBlank()) {
            out += RLine("Catatan:", bold = true)
            ReceiptBuilder.wrap(notes, width).forEach { out += RLine(it) }
            out += sep
        }

        out += RLine("Tanda tangan kasir:")
        // The two blank lines leave room to sign above the rule.
        out += RLine("")
        out += RLine("")
        out += RLine("____________________")
        out += RLine(cashier)

        return out
    }

    /** Render plain-text; [width] sama dengan [lines]. */
    fun plainText(lines: List<RLine>, width: Int = 32): String =
        lines.joinToString("\n") { l ->
            if (l.align == 1) {
                // Integer division is used; for example, width 32 and 21 characters gives a pad of
                // 5, and text wider than width gets no pad.
                val pad = max(0, (width - l.text.length) / 2)
                " ".repeat(pad) + l.text
            } else l.text
        }

    /** Render ESC/POS raw (terpotong di akhir). */
    fun escPos(lines: List<RLine>): ByteArray {
        val b = EscPosBuilder().init()
        for (l in lines) b.align(l.align).bold(l.bold).line(l.text)
        // Alignment and bold are reset before the cut, which feeds 3 lines first.
        return b.align(0).bold(false).cut().build()
    }
}
