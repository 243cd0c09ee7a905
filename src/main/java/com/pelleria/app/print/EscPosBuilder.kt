package com.pelleria.app.print

import java.io.ByteArrayOutputStream
import java.text.Normalizer

/**
 * Buffer perintah ESC/POS siap-kirim ke printer thermal.
 */
class EscPosBuilder {
    private val out = ByteArrayOutputStream()

    fun init(): EscPosBuilder = apply { out.write(byteArrayOf(0x1B, 0x40)) } // ESC @
    fun align(a: Int): EscPosBuilder = apply { out.write(byteArrayOf(0x1B, 0x61, a.toByte())) } // ESC a n
    fun bold(on: Boolean): EscPosBuilder = apply { out.write(byteArrayOf(0x1B, 0x45, if (on) 1 else 0)) } // ESC E n

    fun text(s: String): EscPosBuilder = apply { out.write(ascii(s).toByteArray(Charsets.US_ASCII)) }
    fun line(s: String = ""): EscPosBuilder = apply { text(s); out.write(0x0A) }
    fun feed(n: Int): EscPosBuilder = apply { repeat(n) { out.write(0x0A) } }

    /** Cetak gambar raster monokrom. */
    fun raster(img: RasterImage): EscPosBuilder = apply {
        val wb = img.widthBytes
        val h = img.height
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0, (wb and 0xFF).toByte(), (wb shr 8).toByte(), (h and 0xFF).toByte(), (h shr 8).toByte())) // GS v 0
        out.write(img.data)
    }

    fun cut(): EscPosBuilder = apply { feed(3); out.write(byteArrayOf(0x1D, 0x56, 0x00)) } // GS V

    fun build(): ByteArray = out.toByteArray()

    companion object {
        /**
         * Ganti tanda baca Unicode umum dengan setara ASCII biar tidak muncul
         * huruf sampah di printer ASCII.
         */
        fun ascii(s: String): String {
            val dec = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replace(Regex("\\p{Mn}+"), "")
            val sb = StringBuilder()
            var i = 0
            while (i < dec.length) {
                val cp = dec.codePointAt(i)
                i += Character.charCount(cp)
                when {
                    cp in 0x20..0x7E || cp == 0x0A -> sb.append(cp.toChar())
                    cp == 0x2014 || cp == 0x2013 -> sb.append('-')           // — –
                    cp == 0x2018 || cp == 0x2019 -> sb.append('\'')          // ‘ ’
                    cp == 0x201C || cp == 0x201D -> sb.append('"')           // “ ”
                    cp == 0x2022 -> sb.append('-')                            // •
                    cp == 0x00D7 -> sb.append('x')                            // ×
                    cp == 0x09 -> sb.append(' ')                              // TAB -> spasi
                    // emoji/simbol: blok Misc Symbols 0x2600-0x26FF, Dingbats 0x2700-0x27BF,
                    //   variation selector, dan code point di atas 0xFFFF.
                    else -> {
                        val keep = cp > 0xFFFF || (cp in 0x2600..0x26FF) || (cp in 0x2700..0x27BF) ||
                            (cp in 0xFE00..0xFE0F)
                        if (!keep) sb.append('?') // huruf non-ASCII lain (mis. CJK polos) -> '?'
                        // selain itu (emoji/simbol/variation-selector) -> dibuang utk ESC/POS
                    }
                }
            }
            return sb.toString()
        }
    }
}
