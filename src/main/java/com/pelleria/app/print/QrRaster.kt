package com.pelleria.app.print

object QrRaster {
    /**
     * Pack a QR module matrix into a 1-bpp raster (1 = black), scaling each
     * module to [scale] dots and surrounding it with a [quiet]-module white margin.
     *
     * When [paperDots] is wider than the image, each row is widened to [paperDots] rounded down
     * to whole bytes (leftover bits stay zero = white) and the image is centred in it.
     */
    fun pack(modules: Array<BooleanArray>, scale: Int = 6, quiet: Int = 3, paperDots: Int = 0): RasterImage {
        val size = modules.size
        // Example: 21 modules, scale 6, quiet 3 give (21+6)*6 = 162 dots.
        val naturalDots = (size + 2 * quiet) * scale
        val clip = paperDots > naturalDots
        val dots = if (clip) paperDots / 8 * 8 else naturalDots // paper width byte-aligned
        // With paperDots 384, the offset is (384-162)/2 = 111 dots.
        val offsetDots = if (clip) (dots - naturalDots) / 2 else 0 // centre on the paper
        // The row is rounded up to whole bytes: 162 dots become 21 bytes.
        val widthBytes = (dots + 7) / 8
        val data = ByteArray(widthBytes * naturalDots) // 0 = white

        for (y in 0 until naturalDots) {
            val my = y / scale - quiet
            if (my !in 0 until size) continue
            for (x in 0 until naturalDots) {
                val mx = x / scale - quiet
                if (mx !in 0 until size) continue
                if (modules[my][mx]) {
                    val dot = x + offsetDots
                    val idx = y * widthBytes + dot / 8
                    // Bits go MSB-first, so the leftmost dot in each byte is 0x80.
                    data[idx] = (data[idx].toInt() or (0x80 shr (dot % 8))).toByte()
                }
            }
        }
        return RasterImage(widthBytes, naturalDots, data)
    }
}
