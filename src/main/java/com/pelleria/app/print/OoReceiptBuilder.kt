/*
 * Builds the online-order receipt as a list of RLine values: store header, order details, one name
 * line plus a quantity-price row for each item, totals, and then the footer. Width sets the
 * separator length, the wrapping and the two-column layout. Centred rows carry align = 1 for the
 * renderers.
 */
package com.pelleria.app.print

import com.pelleria.app.domain.Fmt

/**
 * Builder struk pesanan online (Order Online). Bentuk logis lalu render
 * plain / ESC-POS.
 */
object OoReceiptBuilder {

    /**
     * Both "cod" and "cash" print as Tunai; any other unknown code is printed as it is.
     */
    fun methodLabel(method: String): String = when (method) {
        "cod", "cash" -> "Tunai"
        "qris" -> "QRIS"
        "transfer" -> "Transfer"
        else -> method
    }

    fun lines(store: PoStoreInfo, data: OoReceiptData, width: Int = 32): List<RLine> {
        val out = mutableListOf<RLine>()
        val sep = RLine("-".repeat(width))

        out += RLine(store.name.ifBlank { "Toko" }, align = 1, bold = true)
        if (store.address.isNotBlank())
            // A long address is wrapped to the width, and each piece is centred.
            ReceiptBuilder.wrap(store.address, width).forEach { out += RLine(it, align = 1) }
        if (store.phone.isNotBlank()) out += RLine(store.phone, align = 1)
        out += sep
        out += RLine("STRUK ORDER ONLINE", align = 1, bold = true)
        out += sep

        out += RLine("${data.orderNo}")
        out += RLine("${Fmt.dmyHm(data.atMs)}")
        // A blank cashier shows as "-".
        out += RLine("Kasir: ${data.cashier.ifBlank { "-" }}")
        if (data.customerName.isNotBlank())
            ReceiptBuilder.wrap("Pelanggan: ${data.customerName}", width).forEach { out += RLine(it) }
        out += sep

        for (it in data.items) {
            // A variant is appended after " - "; with no variant only the name is shown.
            val namaFull = it.name + if (it.variantName.isNotBlank()) " - ${it.variantName}" else ""
            ReceiptBuilder.wrap(namaFull, width).forEach { out += RLine(it) }
            // For example, qty 2 at price 15000 gives "  2 x " + Fmt.rp(15000) on the left and
            // Fmt.rp(30000) on the right.
            val qtyHarga = "  ${it.qty} x ${Fmt.rp(it.price)}"
            out += RLine(ReceiptBuilder.two(qtyHarga, Fmt.rp(it.price * it.qty), width))
        }
        out += sep

        // Subtotal is shown only when a discount or unique code makes it differ from the total.
        if (data.discount > 0 || data.uniqueCode > 0)
            out += RLine(ReceiptBuilder.two("Subtotal", Fmt.rp(data.subtotal), width))
        if (data.discount > 0) out += RLine(ReceiptBuilder.two("Diskon", "-${Fmt.rp(data.discount)}", width))
        if (data.uniqueCode > 0) out += RLine(ReceiptBuilder.two("Kode unik", Fmt.rp(data.uniqueCode.toDouble()), width))
        out += RLine(ReceiptBuilder.two("TOTAL", Fmt.rp(data.total), width), bold = true)
        out += RLine(ReceiptBuilder.two("Bayar (${methodLabel(data.method)})", Fmt.rp(data.paid), width))
        // Change is printed only when it is above zero.
        if (data.change > 0) out += RLine(ReceiptBuilder.two("Kembalian", Fmt.rp(data.change), width))
        out += sep

        // The footer is wrapped to the width and centred.
        ReceiptBuilder.wrap(store.footer.ifBlank { "" }, width).forEach { out += RLine(it, align = 1) }

        return out
    }
}
