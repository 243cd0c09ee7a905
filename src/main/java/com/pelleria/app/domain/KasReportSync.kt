package com.pelleria.app.domain

/**
 * Keputusan menyinkron laporan kas (riwayat) dari server ke lokal.
 *
 *  - [INSERT]    : belum ada di lokal → simpan.
 *  - [OVERWRITE] : sudah ada & sudah ditutup → timpa dengan versi server.
 *  - [SKIP]      : sudah ada & belum ditutup → biarkan.
 */
object KasReportSync {
    enum class Action { INSERT, OVERWRITE, SKIP }

    /** [localIsClosed] null = belum ada di lokal. */
    fun decide(localIsClosed: Boolean?): Action = when (localIsClosed) {
        // null means the report does not exist locally yet.
        null -> Action.INSERT
        true -> Action.OVERWRITE
        // A local report that is still open is never replaced by the server version.
        false -> Action.SKIP
    }
}
