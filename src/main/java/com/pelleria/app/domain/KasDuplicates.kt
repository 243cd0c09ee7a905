package com.pelleria.app.domain

/** Konstanta sesi kas ganda (satu kas per toko). */
object KasDuplicates {
    /** closed_by sesi pengikut yang ditutup dari perangkat lain. */
    const val CLOSED_BY_OTHER = "perangkat lain"

    /** closed_by sesi pengikut yang ditutup otomatis. */
    const val CLOSED_BY_AUTO = "otomatis"

    /** Catatan tutup untuk sesi pengikut — agar UI membedakan dari penutupan manual. */
    const val NOTE = "Ditutup otomatis: sesi ganda (satu kas per toko)"

    /** Waktu tutup pengikut: tepat sebelum primer ditutup, tapi tak sebelum sesi dibuka. */
    fun closeTimeFor(openedAtMs: Long, primaryClosedAtMs: Long): Long =
        Math.max(openedAtMs, primaryClosedAtMs - 1)

    /** closed_by yang ditampilkan untuk sesi pengikut. */
    fun followerLabel(serverClosingNotes: String?): String =
        if (serverClosingNotes == NOTE) CLOSED_BY_AUTO else CLOSED_BY_OTHER

    /** closed_by laporan = otomatis / perangkat lain → pengikut. */
    fun isFollower(closedBy: String?): Boolean =
        closedBy == CLOSED_BY_OTHER || closedBy == CLOSED_BY_AUTO
}
