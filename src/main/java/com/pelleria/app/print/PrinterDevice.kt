package com.pelleria.app.print

/** One printer entry with its address and name. */
data class PrinterDevice(
    val address: String,
    val name: String
)
