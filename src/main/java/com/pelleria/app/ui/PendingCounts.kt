package com.pelleria.app.ui

/** Jumlah antrean yang belum terkirim per jenis. */
data class PendingCounts(val sales: Int, val retur: Int, val opname: Int, val po: Int, val oo: Int)
