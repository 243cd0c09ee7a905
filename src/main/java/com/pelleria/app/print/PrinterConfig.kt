package com.pelleria.app.print

/** Selected printer address and whether to keep it. */
data class PrinterConfig(
    val address: String,
    val keep: Boolean
)
