package com.pelleria.app.print

/** One row of the receipt: its text, alignment and whether it is bold. */
data class RLine(val text: String, val align: Int = 0, val bold: Boolean = false)
