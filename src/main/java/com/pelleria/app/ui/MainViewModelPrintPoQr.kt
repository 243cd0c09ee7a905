package com.pelleria.app.ui

import com.pelleria.app.print.QrMatrix
import com.pelleria.app.print.QrRaster
import com.pelleria.app.print.RasterImage

/**
 * Any failure while building or packing the QR yields null instead of throwing.
 */
internal fun printPoQr(qrCode: String): RasterImage? = runCatching {
        QrRaster.pack(QrMatrix.modules(qrCode), width = 384)
    }.getOrNull()
