package com.pelleria.app.sync

import com.pelleria.app.data.Repository
import com.pelleria.app.data.SessionStore
import com.pelleria.app.data.local.AppDatabase
import com.pelleria.app.data.remote.ApiClient
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.domain.Fmt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class SyncManager(
    private val db: AppDatabase,
    private val api: ApiClient,
    private val session: SessionStore,
    private val repo: Repository,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = _state.asStateFlow()

    private val mutex = Mutex()
    private val maxBatch = 50
    private val maxBatchBytes = 3_000_000

    /** Fire-and-forget sync. Results surface via [state]. */
    fun kick() {
        scope.launch { syncAll() }
    }

    /**
     * Run a full sync cycle: push the outbox in batches, push the other queues,
     * then refresh the local lists and the catalog. The mutex prevents
     * overlapping runs.
     */
    suspend fun syncAll(forceCatalog: Boolean = false): SyncOutcome {
        if (session.token() == null) return SyncOutcome.NOTHING
        // The lock is taken before the try block, so the finally below only unlocks a mutex this
        // run actually holds; a second caller returns at once instead of waiting.
        if (!mutex.tryLock()) return SyncOutcome.NOTHING // already running
        _state.update { it.copy(isSyncing = true) }
        try {
            // 1. Reachability + server clock offset.
            when (val ping = api.ping()) {
                is ApiResult.Ok -> {
                    val serverMs = Fmt.parseServerTime(ping.serverTime)
                    _state.update {
                        it.copy(
                            reachable = true,
                            serverOffsetMs = serverMs?.let { ms -> System.currentTimeMillis() - ms },
                        )
                    }
                }
                is ApiResult.Network -> return fail("Server tidak terjangkau", false, SyncOutcome.RETRY)
                is ApiResult.Fail -> return failApi(ping)
            }
            val storeId = session.state.value.storeId
            // 0L is used when no user is present.
            val userId = session.state.value.user?.id ?: 0L

            // 2. Push the outbox in FIFO batches.
            var anySynced = false
            while (true) {
                val items = takeBatch(storeId, userId)
                if (items.isEmpty()) break
                // The first element of each pair is the outbox row and the second is the payload
                // sent.
                val trx = items.map { it.second }
                when (val push = api.push(trx)) {
                    is ApiResult.Ok -> {
                        val applied = handleResults(items, push.data.results)
                        anySynced = anySynced || applied > 0
                        // server returned no progress — stop to avoid spinning
                        if (applied == 0) {
                            return fail(
                                "Server belum bisa memproses antrean, akan dicoba lagi",
                                true,
                                SyncOutcome.RETRY,
                            )
                        }
                    }
                    is ApiResult.Network -> return fail("Koneksi terputus saat mengirim", false, SyncOutcome.RETRY)
                    is ApiResult.Fail -> {
                        // Auth failures skip bumpRetry, so a rejected token does not count against
                        // the queued items.
                        if (push.http == 401 || push.http == 403) return failApi(push)
                        // Every item in the failed batch gets the same message, cut to 200
                        // characters.
                        items.forEach { db.outbox().bumpRetry(it.first.uuid, push.message.take(200)) }
                        return fail(push.message, true, SyncOutcome.RETRY)
                    }
                }
            }
            // Recorded as soon as the outbox made progress, even if a later step fails.
            if (anySynced) session.setLastSync(System.currentTimeMillis())

            // 3. Push the other queues; the first one that reports an outcome ends the run.
            pushReturs(storeId, userId)?.let { return it }
            pushPoOps(storeId, userId)?.let { return it }
            pushOoOps(storeId, userId)?.let { return it }
            pushOpnames(storeId, userId)?.let { return it }
            pushKas(storeId, userId)?.let { return it }

            // 4. Refresh local lists, then the catalog.
            syncKasCurrent(storeId)
            refreshKasReport(storeId)
            refreshKasExternal(storeId, userId)
            refreshPoList(storeId)
            refreshOoList(storeId)
            return when (val cat = pullCatalog(forceCatalog)) {
                is ApiResult.Ok -> {
                    purgeOld()
                    session.setLastSync(System.currentTimeMillis())
                    _state.update { it.copy(isSyncing = false, error = null) }
                    // Only outbox progress counts toward OK; pushes from the other queues alone
                    // still yield NOTHING.
                    if (anySynced) SyncOutcome.OK else SyncOutcome.NOTHING
                }
                // Sales are already sent; the catalog can wait for the next cycle.
                is ApiResult.Network -> fail(
                    "Antrean terkirim, katalog belum diperbarui (koneksi putus)",
                    false,
                    SyncOutcome.RETRY,
                )
                is ApiResult.Fail -> failApi(cat)
            }
        } finally {
            // Runs on every exit, including early returns and exceptions, so isSyncing never stays
            // true. The error field is cleared only on the full-success path.
            _state.update { it.copy(isSyncing = false) }
            mutex.unlock()
        }
    }
}
