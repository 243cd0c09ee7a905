package com.pelleria.app.print

/** Store details printed on the PO receipt. */
data class PoStoreInfo(
    val name: String = "",
    val address: String = "",
    val phone: String = "",
    val footer: String = ""
)
