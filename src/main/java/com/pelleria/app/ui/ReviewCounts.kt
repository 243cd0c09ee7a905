package com.pelleria.app.ui

/** Jumlah antrean yang ditolak server (perlu ditinjau) per jenis. */
data class ReviewCounts(val sales: Int, val retur: Int, val opname: Int, val po: Int, val oo: Int)
