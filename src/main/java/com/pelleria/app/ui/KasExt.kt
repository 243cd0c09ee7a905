/*
 * Models each state of loading external totals: idle, loading, fresh, cached with time and reason,
 * or unavailable.
 */
package com.pelleria.app.ui

import com.pelleria.app.domain.ExternalTotals

/** Status ringkasan angka eksternal (ExternalTotals). */
sealed interface KasExt {
    data object Idle : KasExt
    data object Loading : KasExt
    data class Ready(val ext: ExternalTotals) : KasExt
    /**
     * atMs is the cached time in milliseconds.
     */
    data class Cached(val ext: ExternalTotals, val atMs: Long, val reason: String) : KasExt
    data class Unavailable(val reason: String) : KasExt
}
