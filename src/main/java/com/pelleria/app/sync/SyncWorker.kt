package com.pelleria.app.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelleria.app.Graph

/**
 * Sync di latar belakang via WorkManager. Hasil RETRY dijadwalkan ulang,
 * hasil lain dianggap selesai.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val s = Graph.sync
        // Only RETRY asks WorkManager to reschedule; AUTH and NOTHING also end as success, so they
        // are never retried.
        return when (s.syncAll()) {
            SyncOutcome.RETRY -> Result.retry()
            else -> Result.success()
        }
    }

    companion object {
        /** Nama unik sync berkala di WorkManager. */
        const val UNIQUE_NAME = "sync-periodic"
    }
}
