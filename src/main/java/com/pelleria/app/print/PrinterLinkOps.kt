package com.pelleria.app.print

/** Link-lifecycle surface the keeper needs. */
interface PrinterLinkOps {
    /** True iff a connection can be attempted at all. */
    fun canConnect(): Boolean

    /** True iff already connected to [address]. */
    fun isConnected(address: String): Boolean

    /** Establish the link. True on success. */
    suspend fun connect(address: String): Boolean

    /** Check the link's liveness. True iff the link is alive. */
    suspend fun keepAlive(): Boolean

    /** Mark the link as idle. */
    fun markIdle()
}
