/*
 * Turns text into a QR module grid indexed [row][column], true meaning dark, the shape
 * QrRaster.pack takes.
 */
package com.pelleria.app.print

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QrMatrix {
    /** ZXing QR matrix of [text], no quiet zone, error-correction M. */
    fun modules(text: String): Array<BooleanArray> {
        val hints = mapOf(
            EncodeHintType.MARGIN to 0,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M
        )
        // A 1x1 request yields the natural size, one bit per module, since ZXing never scales
        // below it.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 1, 1, hints)
        return Array(bits.height) { y -> BooleanArray(bits.width) { x -> bits[x, y] } }
    }
}
