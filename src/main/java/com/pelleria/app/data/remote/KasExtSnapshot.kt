package com.pelleria.app.data.remote

import com.pelleria.app.domain.ExternalTotals
import com.pelleria.app.domain.MethodTotal
import kotlinx.serialization.Serializable

/** Snapshot yang diterima dari remote. */
@Serializable
data class KasExtSnapshot(
    val sessionUuid: String,
    val fetchedAtMs: Long,
    val sales: List<MethodTotalDto> = emptyList(),
    val returs: List<MethodTotalDto> = emptyList(),
) {
    /** Konversi ke domain ExternalTotals. */
    fun toTotals(): ExternalTotals = ExternalTotals(
        sales.map { MethodTotal(it.method, it.cnt, it.total) },
        returs.map { MethodTotal(it.method, it.cnt, it.total) },
    )
}
