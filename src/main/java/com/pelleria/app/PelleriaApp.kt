package com.pelleria.app

import android.app.Application
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.pelleria.app.sync.SyncWorker
import java.util.concurrent.TimeUnit

/**
 * Application: mengisi [Graph] lalu menjadwalkan sync latar belakang. WorkManager diinisialisasi
 * saat pertama dipakai dengan konfigurasi dari [workManagerConfiguration] (penyedia start-up
 * bawaannya tidak dipasang di manifest).
 */
class PelleriaApp : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        Graph.init(this)
        scheduleSync()
    }

    /** Sync berkala (interval minimum WorkManager) selama ada koneksi; jadwal yang ada dipertahankan. */
    private fun scheduleSync() {
        val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork(SyncWorker.UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
