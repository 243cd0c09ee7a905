package com.pelleria.app.domain

/**
 * [lines] = item orde beserta sisa yang bisa diretur, [serverChecked] = apakah angka server ikut
 * jadi dasar, [returs] = riwayat retur orde.
 */
data class ReturnableResult(
    val lines: List<ReturLine>,
    val serverChecked: Boolean,
    val returs: List<ReturBy>,
)
