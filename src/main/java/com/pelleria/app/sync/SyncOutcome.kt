package com.pelleria.app.sync

/** Hasil satu putaran sinkronisasi. */
enum class SyncOutcome {
    OK,

    NOTHING,

    /**
     * SyncWorker maps only this value to Result.retry().
     */
    RETRY,

    AUTH,
}
