package com.pelleria.app.domain

/** Operation names on a PO order. */
object PoOp {
    /**
     * Plain string constants, so matches against them are case-sensitive.
     */
    const val CREATE = "create"
    const val PAY = "pay"
    const val CANCEL = "cancel"
    const val PICKUP = "pickup"
}
