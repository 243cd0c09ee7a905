package com.pelleria.app.data

import com.pelleria.app.domain.MethodTotal
import com.pelleria.app.domain.PoMath

/**
 * Gabung dua daftar total per metode. Murni, dipakai [Repository.liveKasSummary].
 */
internal fun mergeKasTotals(sold: List<MethodTotal>, sent: List<MethodTotal>): List<MethodTotal> =
    PoMath.mergeTotals(sold, sent)
