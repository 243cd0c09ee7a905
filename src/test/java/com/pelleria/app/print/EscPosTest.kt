/*
 * Tests for the ESC/POS receipt bytes, read back as ISO-8859-1 text so control sequences can be
 * matched as strings. EscPosBuilder.ascii must fold non-ASCII text. A sale receipt from
 * ReceiptBuilder.escPos must sit between a reset and a cut, with bold only on the store name and
 * the total. A pre-order receipt must embed a QrRaster image after a GS v 0 header, with the code
 * printed beneath it.
 */
package com.pelleria.app.print

import com.pelleria.app.data.local.OutboxEntity
import com.pelleria.app.data.local.OutboxItemEntity
import com.pelleria.app.data.remote.StoreSettings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EscPosTest {
    // ESC @ = reset, ESC a n = align, ESC E n = bold, GS V 0 = cut, as text for easy matching.
    private val reset = "\u001B@"
    /**
     * n is emitted as a raw byte: 1 centres and 0 aligns left.
     */
    private fun align(n: Int) = "\u001Ba${n.toChar()}"
    private fun bold(on: Boolean) = "\u001BE${if (on) '\u0001' else '\u0000'}"
    private val cut = "\n\n\n\u001DV\u0000"
    /**
     * ISO-8859-1 maps each byte to the char of the same value, so raster bytes survive the
     * conversion unchanged.
     */
    private fun text(b: ByteArray) = String(b, Charsets.ISO_8859_1)

    @Test fun asciiStripsAccentsAndMapsOrDropsOtherCharacters() {
        // Accents are stripped, dashes and curly quotes become ASCII, and × becomes x. The
        // remaining characters are either dropped or replaced by ?.
        assertEquals("Cafe - \"ok\" 2x3 ?", EscPosBuilder.ascii("Café — “ok” 2×3☕🍰 中"))
        // text applies the same folding before encoding.
        assertArrayEquals("Cafe".toByteArray(), EscPosBuilder().text("Café").build())
    }

    @Test fun saleReceiptStartsWithResetBoldsNameAndTotalAndEndsWithCut() {
        val t = OutboxEntity("u1", 1, 1, "Sari", "INV-1", 0L, "", "cash", 27000.0, 0, "", 0.0, 0, 27000.0, 30000.0,
            3000.0, null, "pending", 0, null, null, null, null, null)
        val items = listOf(
            OutboxItemEntity(1, "u1", 1, null, "Kopi Susu", "", "", 9000.0, 1, null),
            OutboxItemEntity(2, "u1", 9, null, "Paket", "", "", 9000.0, 2, """[{"pid":1,"qty":3,"name":"Kopi"}]"""),
        )
        val s = text(ReceiptBuilder.escPos(StoreSettings(name = "Café Pelleria"), t, items))
        assertTrue(s.startsWith(reset + align(1) + bold(true) + "Cafe Pelleria\n" + align(0) + bold(false)))
        // two lays out a label and a value across 32 columns.
        val total = ReceiptBuilder.two("TOTAL", "27.000", 32)
        assertTrue(s.contains(align(0) + bold(true) + total + "\n" + align(0) + bold(false) + "Bayar (Tunai)"))
        // There are exactly two bold-on sequences: one for the store name and one for the total.
        assertEquals(2, s.windowed(3).count { it == bold(true) })
        // Bundle components print per bundle × line qty: 3 × 2 (wrap trims the "  " indent).
        assertTrue(s.contains("- Kopi x6\n"))
        assertTrue(s.endsWith(align(0) + bold(false) + cut))
    }

    @Test fun poReceiptQrRasterCarriesWidthBytesAndHeightThenLabel() {
        val qr = QrRaster.pack(QrMatrix.modules("A1B2"), paperDots = 384)
        // 21 modules + 2 × 3 quiet, × 6 dots = 162 rows; each row widened to the 384-dot paper = 48 bytes.
        assertEquals(48, qr.widthBytes)
        assertEquals(162, qr.height)
        // Centred at (384 − 162) / 2 = 111 dots: the finder's top row starts at dot 129, row 18.
        assertTrue(qr.data.copyOfRange(0, 18 * 48).all { it == 0.toByte() })
        assertEquals(0x7F.toByte(), qr.data[18 * 48 + 16])
        val d = PoReceiptData("PO-1", "dp_paid", "Sari", "", "", 0L, 100000.0, 50000.0, 50037.0, 100037.0, 50000.0, "",
            listOf(PoReceiptItem("Kue", "", 2, 50000.0)), "INV-20240302-A1B2")
        // lines builds the text rows, and escPos joins them with the raster and the code label.
        val s = text(PoReceiptBuilder.escPos(PoReceiptBuilder.lines(PoStoreInfo(name = "Toko"), d), qr, "A1B2"))
        assertTrue(s.startsWith(reset))
        assertTrue(s.contains("Status: DP DIBAYAR\n"))
        // On this receipt the total carries the Rp prefix.
        assertTrue(s.contains(bold(true) + ReceiptBuilder.two("TOTAL", "Rp 100.037", 32) + "\n"))
        val head = "\u001Dv0\u0000\u0030\u0000\u00A2\u0000" // GS v 0, m=0, 48 bytes wide, 162 rows high
        val at = s.indexOf(align(0) + bold(false) + "\n" + head)
        assertTrue(at > 0)
        // The 7 skips the align and bold-off sequences (3 bytes each) and the newline before the
        // header.
        val end = at + 7 + head.length + qr.data.size
        assertEquals(text(qr.data), s.substring(at + 7 + head.length, end))
        // After the image, the code is printed centred, and the cut follows a return to
        // left-aligned, non-bold output.
        assertEquals(align(1) + "Kode: A1B2\n" + align(0) + bold(false) + cut, s.substring(end))
    }
}
