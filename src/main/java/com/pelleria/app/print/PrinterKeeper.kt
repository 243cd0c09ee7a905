package com.pelleria.app.print

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Owns the printer connection lifecycle. Connecting, idling and liveness checks are driven
 * from [run]; [poke] only wakes the loop early.
 *
 * Talks to the transport through a [PrinterLinkOps] adapter.
 */
class PrinterKeeper(
    private val ops: PrinterLinkOps,
    private val config: () -> PrinterConfig,
    private val keepAliveMs: Long = 20_000,
    private val minBackoffMs: Long = 2_000,
    private val maxBackoffMs: Long = 30_000,
    private val idleMs: Long = 3_000,
) {
    // Conflated, non-blocking sends: repeated pokes collapse into one pending wake-up.
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /** Ask the loop to reconcile connection state now. */
    fun poke() {
        // Never suspends; a send while a wake-up is already pending is simply absorbed.
        wake.trySend(Unit)
    }

    /** Sleep up to [ms], but wake immediately if [poke] is called. */
    private suspend fun sleep(ms: Long) {
        // A timeout returns null; a poke ends the sleep early and is consumed.
        withTimeoutOrNull(ms) { wake.receive() }
    }

    /** The long-lived loop. Returns when its coroutine is cancelled. */
    suspend fun run() {
        var backoff = minBackoffMs
        // When a link is found already open (at start or after idling), probe it once before
        // trusting it; a link this loop just connected itself needs no such probe.
        var justReconnected = true
        while (true) {
            val cfg = config()
            // Any reason to be idle resets the backoff, so a later failure starts again from
            // minBackoffMs.
            if (!cfg.keep || cfg.address.isEmpty() || !ops.canConnect()) {
                ops.markIdle()
                backoff = minBackoffMs
                sleep(idleMs)
                // Reset so a link found already open after idling is probed before being trusted.
                justReconnected = true
                continue
            }
            if (!ops.isConnected(cfg.address)) {
                val connected = ops.connect(cfg.address)
                if (!connected) {
                    sleep(backoff)
                    // Doubling with defaults gives waits of 2s, 4s, 8s, 16s, then 30s from there
                    // on.
                    backoff = (backoff * 2).coerceAtMost(maxBackoffMs)
                    continue
                }
                backoff = minBackoffMs
                justReconnected = false
            } else if (justReconnected) {
                justReconnected = false
                // A failed probe skips the sleep and rechecks at once; the flag is already
                // cleared.
                if (!ops.keepAlive()) continue
            }
            sleep(keepAliveMs)
            // The config or the connection may have changed while we slept. Recheck and skip
            // this cycle if it's now stale, so we never write to a printer that no longer
            // matches the current config.
            if (config() != cfg || !ops.isConnected(cfg.address)) continue
            // The result is ignored; the next cycle's isConnected check decides whether to
            // reconnect.
            ops.keepAlive()
        }
    }
}
