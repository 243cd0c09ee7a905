/*
 * Builds pre-order receipts as lists of RLine values (text, alignment, bold) and then renders
 * them. lines() produces the full order receipt, and payLines() produces the settlement receipt.
 * Both start with the same store header. The result goes to plainText() for a text preview or to
 * escPos() for printer bytes. Pass the same width used to build the lines to plainText(), or
 * centering will not match the separators.
 */
package com.pelleria.app.print

import com.pelleria.app.domain.Fmt

/**
 * Struk PO, default 32 kolom.
 * Reuses ReceiptBuilder/EscPosBuilder.
 */
object PoReceiptBuilder {

    /**
     * Turns a stored status code into its printed label; any unknown code is printed unchanged.
     */
    private fun statusText(s: String): String = when (s) {
        "pending" -> "PENDING"
        "dp_paid" -> "DP DIBAYAR"
        "completed" -> "LUNAS"
        "picked_up" -> "DIAMBIL"
        "cancelled" -> "BATAL"
        else -> s
    }

    /**
     * Appends the store name (or "Toko" when blank), the address wrapped to the width, and the
     * phone, then the title between two separators. A blank address or phone adds no line.
     */
    private fun header(l: MutableList<RLine>, store: PoStoreInfo, title: String, width: Int) {
        val sep = RLine("-".repeat(width))
        l += RLine(store.name.ifBlank { "Toko" }, align = 1, bold = true)
        if (store.address.isNotBlank()) ReceiptBuilder.wrap(store.address, width).forEach { l += RLine(it, align = 1) }
        if (store.phone.isNotBlank()) l += RLine(store.phone, align = 1)
        l += sep
        l += RLine(title, align = 1, bold = true)
        l += sep
    }

    /**
     * Sections are added in a fixed order: header, order info, items, totals, optional notes, then
     * the footer (or "Terima kasih!" when the store footer is blank).
     */
    fun lines(store: PoStoreInfo, d: PoReceiptData, width: Int = 32): List<RLine> {
        val l = mutableListOf<RLine>()
        val sep = RLine("-".repeat(width))
        header(l, store, "STRUK PO", width)

        // Info order
        l += RLine("No: ${d.poNo}")
        if (d.invoiceNo.isNotBlank()) l += RLine("Invoice: ${d.invoiceNo}")
        l += RLine("Status: ${statusText(d.status)}")
        l += RLine("Kasir: ${d.cashier.ifBlank { "-" }}")
        if (d.customerName.isNotBlank())
            ReceiptBuilder.wrap("Pelanggan: ${d.customerName}", width).forEach { l += RLine(it) }
        if (d.pickupDate.isNotBlank()) l += RLine("Tgl Ambil: ${Fmt.dmy(d.pickupDate)}")
        l += RLine("Waktu: ${Fmt.dmyHm(d.createdAtMs)}")
        l += sep

        // Items
        for (it in d.items) {
            // The variant is joined with " - " only when it is non-blank, and the combined name is
            // wrapped across lines.
            val nameLine = it.name + if (it.variantName.isNotBlank()) " - ${it.variantName}" else ""
            ReceiptBuilder.wrap(nameLine, width).forEach { w -> l += RLine(w) }
            // The right column is computed here as price times qty, for example 2 x 15000 gives
            // 30000, rather than read from a stored line total.
            l += RLine(ReceiptBuilder.two("  ${it.qty} x ${Fmt.rp(it.price)}", Fmt.rp(it.price * it.qty), width))
        }
        l += sep

        // Totals
        l += RLine(ReceiptBuilder.two("Subtotal", Fmt.rp(d.subtotal), width))
        // A coupon line appears only for a positive discount, with the code appended when one is
        // set.
        if (d.discount > 0)
            l += RLine(ReceiptBuilder.two("Kupon${if (d.couponCode.isNotBlank()) " ${d.couponCode}" else ""}", "-" + Fmt.rp(d.discount), width))
        if (d.dpAmount > 0) {
            l += RLine(ReceiptBuilder.two("DP", Fmt.rp(d.dpAmount), width))
            l += RLine(ReceiptBuilder.two("Dibayar DP", Fmt.rp(d.dpPaid), width))
        }
        l += RLine(ReceiptBuilder.two("TOTAL", Fmt.rp(d.total), width), bold = true)
        // The remaining amount is printed only while something is still owed.
        if (d.remaining > 0)
            l += RLine(ReceiptBuilder.two("Sisa Bayar", Fmt.rp(d.remaining), width))
        l += sep

        if (d.notes.isNotBlank()) {
            ReceiptBuilder.wrap("Catatan: ${d.notes}", width).forEach { l += RLine(it) }
            l += sep
        }

        ReceiptBuilder.wrap(store.footer.ifBlank { "Terima kasih!" }, width).forEach {
            l += RLine(it, align = 1)
        }
        return l
    }

    /**
     * Struk pelunasan PO.
     */
    fun payLines(
        store: PoStoreInfo, poNo: String, due: Double, paid: Double, change: Double,
        invoiceNo: String? = null,
        discount: Double = 0.0,
        couponCode: String = "",
        width: Int = 32,
    ): List<RLine> {
        val l = mutableListOf<RLine>()
        val sep = RLine("-".repeat(width))
        header(l, store, "STRUK PELUNASAN PO", width)

        // A null or blank invoice number prints no invoice line.
        if (!invoiceNo.isNullOrBlank()) l += RLine("Invoice: $invoiceNo")
        l += RLine("PO Ref:  $poNo")
        l += sep

        if (discount > 0)
            l += RLine(ReceiptBuilder.two("Kupon${if (couponCode.isNotBlank()) " $couponCode" else ""}", "-" + Fmt.rp(discount), width))
        l += RLine(ReceiptBuilder.two("Sisa Bayar", Fmt.rp(due), width))
        l += RLine(ReceiptBuilder.two("Dibayar", Fmt.rp(paid), width))
        l += RLine(ReceiptBuilder.two("Kembalian", Fmt.rp(change), width))
        l += sep
        l += RLine("LUNAS", align = 1, bold = true)
        return l
    }

    fun plainText(lines: List<RLine>, width: Int = 32): String =
        lines.joinToString("\n") { rl ->
            val t = rl.text
            when (rl.align) {
                // Centering pads with (width - length) / 2 spaces, e.g. 10 characters at width 32
                // gives 11; longer text gets no padding. Every align value other than 1 prints
                // flush left.
                1 -> " ".repeat(maxOf(0, (width - t.length) / 2)) + t
                else -> t
            }
        }

    fun escPos(lines: List<RLine>, qr: RasterImage? = null, qrLabel: String = ""): ByteArray {
        val b = EscPosBuilder().init()
        // Align and bold are set on every line, so one line's style never carries over to the
        // next.
        for (rl in lines) b.align(rl.align).bold(rl.bold).line(rl.text)
        if (qr != null) {
            // Style is reset to left and not bold before the feed and QR image, and the label is
            // printed centered.
            b.align(0).bold(false).feed(1).raster(qr)
            if (qrLabel.isNotBlank()) b.align(1).line("Kode: $qrLabel")
        }
        // Style is reset again before cutting, so the printer is left at plain left-aligned text.
        b.align(0).bold(false).cut()
        return b.build()
    }
}
