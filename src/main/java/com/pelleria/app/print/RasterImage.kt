package com.pelleria.app.print

/** A 1-bpp raster image: 1 = black dot. */
class RasterImage(val widthBytes: Int, val height: Int, val data: ByteArray)
