package com.pelleria.app

import android.content.Context
import androidx.room.Room
import com.pelleria.app.data.NetworkMonitor
import com.pelleria.app.data.Repository
import com.pelleria.app.data.SessionStore
import com.pelleria.app.data.local.AppDatabase
import com.pelleria.app.data.local.MIGRATION_10_11
import com.pelleria.app.data.local.MIGRATION_11_12
import com.pelleria.app.data.local.MIGRATION_12_13
import com.pelleria.app.data.local.MIGRATION_13_14
import com.pelleria.app.data.local.MIGRATION_14_15
import com.pelleria.app.data.local.MIGRATION_15_16
import com.pelleria.app.data.local.MIGRATION_16_17
import com.pelleria.app.data.local.MIGRATION_1_2
import com.pelleria.app.data.local.MIGRATION_2_3
import com.pelleria.app.data.local.MIGRATION_3_4
import com.pelleria.app.data.local.MIGRATION_4_5
import com.pelleria.app.data.local.MIGRATION_5_6
import com.pelleria.app.data.local.MIGRATION_6_7
import com.pelleria.app.data.local.MIGRATION_7_8
import com.pelleria.app.data.local.MIGRATION_8_9
import com.pelleria.app.data.local.MIGRATION_9_10
import com.pelleria.app.data.remote.ApiClient
import com.pelleria.app.print.PrinterConfig
import com.pelleria.app.print.PrinterManager
import com.pelleria.app.sync.SyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Satu-satunya instance aplikasi (database, sesi, API, repository, sync, printer, jaringan).
 * Diisi oleh [init] dari [PelleriaApp.onCreate]; setiap panggilan [init] membuat instance baru.
 */
object Graph {
    lateinit var db: AppDatabase
        private set
    lateinit var session: SessionStore
        private set
    lateinit var api: ApiClient
        private set
    lateinit var repo: Repository
        private set
    lateinit var sync: SyncManager
        private set
    lateinit var printer: PrinterManager
        private set
    lateinit var network: NetworkMonitor
        private set

    /** Scope aplikasi: loop penjaga printer dan sync latar depan berjalan di sini. */
    lateinit var scope: CoroutineScope
        private set

    @Synchronized
    fun init(context: Context) {
        val app = context.applicationContext
        // A second init (a new Application, e.g. in the next Robolectric test) replaces every
        // instance: the previous scope with its printer loop stops and the old network callback is
        // removed. The old database stays open: the flows it still feeds end on Room's own
        // threads, and closing it under them would reopen it or fail there.
        if (::scope.isInitialized) scope.cancel()
        if (::network.isInitialized) network.close()

        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        db = Room.databaseBuilder(app, AppDatabase::class.java, "kk.db")
            .addMigrations(
                MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6,
                MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11,
                MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15,
                MIGRATION_15_16, MIGRATION_16_17,
            )
            .build()
        session = SessionStore(app)
        api = ApiClient(session)
        repo = Repository(db)
        sync = SyncManager(db, api, session, repo, scope)
        val store = session
        printer = PrinterManager(app, scope) {
            val st = store.state.value
            PrinterConfig(address = st.printerAddress, keep = st.printerKeep)
        }
        network = NetworkMonitor(app)
        // The keeper loop keeps the chosen printer connected for as long as the app scope lives.
        val keeper = printer.keeper
        scope.launch { keeper.run() }
    }
}
