/*
 * Turns one stored transaction and its items into a list of RLine rows holding text, alignment and
 * bold, then renders those rows either as space-padded plain text or as ESC/POS bytes through
 * EscPosBuilder. lines is the only layout source: a store header, invoice and cashier, item rows
 * with bundle contents, totals and an optional footer. two and wrap do all fixed-width fitting,
 * and every renderer passes its width through to lines, so the padding matches the layout.
 */
package com.pelleria.app.print

import com.pelleria.app.data.Repository
import com.pelleria.app.data.local.OutboxEntity
import com.pelleria.app.data.local.OutboxItemEntity
import com.pelleria.app.data.remote.StoreSettings
import com.pelleria.app.domain.Fmt

/**
 * Membangun struk dari data transaksi dalam bentuk list [RLine], lalu
 * dikonversi ke teks polos atau ESC/POS (printer termal). Isi bundle ikut
 * dicetak dari `bundleJson` tiap [OutboxItemEntity].
 */
object ReceiptBuilder {

    fun lines(store: StoreSettings?, t: OutboxEntity, items: List<OutboxItemEntity>, width: Int = 32): List<RLine> {
        val out = mutableListOf<RLine>()
        // The dash separator is built once and reused; in RLine the second argument 1 means
        // centered, which is how plainText reads it.
        val sep = RLine("-".repeat(width), 0, false)

        // A blank store name falls back to a fixed label, while a blank address or phone is left
        // out.
        out += RLine(store?.name?.ifBlank { null } ?: "Toko", 1, true)
        store?.address?.ifBlank { null }?.let { wrap(it, width).forEach { l -> out += RLine(l, 1, false) } }
        store?.phone?.ifBlank { null }?.let { out += RLine(it, 1, false) }
        out += sep
        out += RLine(t.invoiceNo, 0, false)
        out += RLine(two(Fmt.dmyHm(t.createdAtMs), t.cashier, width), 0, false)
        out += sep

        for (it in items) {
            val variant = if (it.variantName.isNotBlank()) " (${it.variantName})" else ""
            wrap(it.name + variant, width).forEach { l -> out += RLine(l, 0, false) }
            out += RLine(two("  ${it.qty} x ${Fmt.num(it.price)}", Fmt.num(it.price * it.qty), width), 0, false)
            // Component quantities are multiplied by the line quantity, so 2 bundles holding x3
            // print x6; a null decode adds no rows.
            Repository.decodeBundle(it.bundleJson)?.forEach { s ->
                wrap("  - ${s.name} x${s.qty * it.qty}", width).forEach { l -> out += RLine(l, 0, false) }
            }
        }

        out += sep
        out += RLine(two("Subtotal", Fmt.num(t.subtotal), width), 0, false)
        // The coupon and unique-code rows appear only when their amounts are positive.
        if (t.couponDiscount > 0) out += RLine(two("Kupon ${t.couponCode}", "-${Fmt.num(t.couponDiscount)}", width), 0, false)
        if (t.uniqueCode > 0) out += RLine(two("Kode unik", t.uniqueCode.toString(), width), 0, false)
        out += RLine(two("TOTAL", Fmt.num(t.total), width), 0, true)
        out += RLine(two("Bayar (${Fmt.methodLabel(t.method)})", Fmt.num(t.paid), width), 0, false)
        out += RLine(two("Kembali", Fmt.num(t.change), width), 0, false)
        out += sep
        val footer = store?.receiptFooter.orEmpty()
        if (footer.isNotBlank()) wrap(footer, width).forEach { l -> out += RLine(l, 1, false) }
        return out
    }

    /** Teks polos per baris (rata tengah memakai spasi). */
    fun plainText(store: StoreSettings?, t: OutboxEntity, items: List<OutboxItemEntity>, width: Int = 32): String =
        lines(store, t, items, width).joinToString("\n") { l ->
            if (l.align == 1) {
                // Integer halving: 4 characters at width 32 gives 14 spaces, and text wider than
                // the line gets 0 instead of a negative count.
                val pad = ((width - l.text.length) / 2).coerceAtLeast(0)
                " ".repeat(pad) + l.text
            } else l.text
        }

    /** Byte ESC/POS siap tulis ke printer. */
    fun escPos(store: StoreSettings?, t: OutboxEntity, items: List<OutboxItemEntity>, width: Int = 32): ByteArray {
        val b = EscPosBuilder().init()
        for (l in lines(store, t, items, width)) {
            b.align(l.align).bold(l.bold).line(l.text)
        }
        // Alignment and bold are set back to left and off before the cut.
        return b.align(0).bold(false).cut().build()
    }

    /** Halaman tes ESC/POS. */
    fun testPage(storeName: String, width: Int = 32): ByteArray =
        EscPosBuilder().init()
            .align(1).bold(true).line(storeName.ifBlank { "Kakasir" }).bold(false)
            .line("Tes cetak berhasil")
            .line("-".repeat(width))
            .align(0).line(two("Kolom kiri", "kanan", width))
            .cut().build()

    // ── Helpers perataan ──────────────────────────────────────────────────
    /** Rata kiri `left` + rata kanan `right` dalam lebar tetap. */
    fun two(left: String, right: String, width: Int): String {
        // For "Subtotal" and "15.000" at width 32, the gap is 32-8-6 = 18 spaces. When the gap is
        // under 1, left is cut to width-right-1 characters plus one space, so a right part longer
        // than the line still overflows.
        val gap = width - left.length - right.length
        return if (gap >= 1) left + " ".repeat(gap) + right else left.take((width - right.length - 1).coerceAtLeast(0)) + " " + right
    }

    /** Word-wrap teks ke lebar baris, mempertahankan kata utuh sebisa mungkin. */
    fun wrap(text: String, width: Int): List<String> {
        val out = mutableListOf<String>()
        var cur = StringBuilder()
        fun flush() { if (cur.isNotEmpty()) { out += cur.toString(); cur = StringBuilder() } }
        // Blank text splits into one empty word, which is skipped, so the result is an empty list.
        for (word in text.trim().split(Regex("\\s+"))) {
            var w = word
            // Kata lebih panjang dari lebar → potong paksa.
            while (w.length > width) {
                // At width 5, "abcdefghijk" emits "abcde" and "fghij", and "k" stays for normal
                // placement.
                flush(); out += w.take(width); w = w.drop(width)
            }
            if (w.isEmpty()) continue
            when {
                cur.isEmpty() -> cur.append(w)
                // The 1 counts the joining space.
                cur.length + 1 + w.length <= width -> cur.append(' ').append(w)
                else -> { flush(); cur.append(w) }
            }
        }
        // Emits the last partial line.
        flush()
        return out
    }
}
