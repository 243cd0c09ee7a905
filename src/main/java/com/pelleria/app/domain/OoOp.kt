package com.pelleria.app.domain

/** Kode operasi pesanan online. */
object OoOp {
    /**
     * The operation is "complete", while OoStatus.COMPLETED is "completed".
     */
    const val STATUS = "status"
    const val COMPLETE = "complete"
}
