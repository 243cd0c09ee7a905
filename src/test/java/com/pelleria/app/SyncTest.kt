package com.pelleria.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.pelleria.app.data.local.OutboxEntity
import com.pelleria.app.data.local.OutboxItemEntity
import com.pelleria.app.domain.Fmt
import com.pelleria.app.sync.SyncOutcome
import com.pelleria.app.sync.SyncWorker
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Sync against the stub server: one round from the till, rejects to review, batching. */
class SyncTest : AppTest() {

    @Test
    fun oneRoundSendsTheSaleAndPullsTheCatalog() {
        // The application schedules the periodic background sync once, under its unique name.
        val work = WorkManager.getInstance(ApplicationProvider.getApplicationContext<Context>())
            .getWorkInfosForUniqueWork(SyncWorker.UNIQUE_NAME).get()
        assertEquals(1, work.size)
        assertTrue(work[0].state == WorkInfo.State.ENQUEUED || work[0].state == WorkInfo.State.RUNNING)

        login()
        openKas()
        settle { true }
        serverSetStock(103, 17)
        sell("Kopi Susu")
        waitText("✓ Tersinkron ke server", timeoutMs = 30_000)
        settle { true }
        val sale = lastSale()
        assertEquals("SYNCED", sale.status)
        assertTrue(sale.serverInvoice!!.startsWith("INV-"))
        // The server holds the sale under the invoice number the app got back.
        val statuses = JSONObject(server.get("retur_status.php?invoices=${sale.serverInvoice}"))
            .getJSONObject("data").getJSONArray("statuses")
        assertEquals(1, statuses.length())
        // The same round pulled the catalog: the till shows the stock the server now holds, less the
        // one Roti Bakar that the waiting online order OL-0001 keeps aside.
        click("TRANSAKSI BARU")
        rule.onNodeWithText("Cari produk / barcode…").performTextInput("Roti")
        waitText("Roti Bakar")
        assertEquals(1, rule.onAllNodes(hasText("Roti Bakar") and hasText("Stok 16")).fetchSemanticsNodes().size)
    }

    @Test
    fun saleTheServerRejectsLandsInReview() {
        login()
        openKas()
        settle { true }
        click("Donat Gula")
        click("REVIEW PESANAN ›")
        // Meanwhile the shop counted no Donat Gula left.
        serverSetStock(104, 0)
        click("UANG PAS")
        click("PROSES PEMBAYARAN")
        waitText("⚠ Ditolak server · perlu ditinjau pemilik", timeoutMs = 30_000)
        assertEquals("REVIEW", lastSale().status)
        waitText("1 transaksi ditolak server dan perlu ditinjau pemilik toko.", substring = true)
        click("Lihat")
        waitText("Penjualan ditolak server")
        waitText("insufficient_stock: Stok Donat Gula tidak cukup (tersedia 0, dijual 1)")
        val statuses = JSONObject(server.get("retur_status.php?invoices=${lastSale().uuid}"))
            .getJSONObject("data").getJSONArray("statuses")
        assertEquals(0, statuses.length())
    }

    @Test
    fun batchesAreCutAtTheirSizeAndAllGoOut() {
        login()
        openKas()
        settle { Graph.session.state.value.lastSyncMs > 0 }
        // Proofs of 1.4 MB, 1.4 MB and 3.2 MB once in base64, then a sale without one.
        val uuids = listOf(1_050_000, 1_050_000, 2_400_000, 0).mapIndexed { i, bytes -> queueTransfer(i, bytes) }
        val first = runBlocking { Graph.sync.takeBatch(storeId(), Graph.session.state.value.user!!.id) }
        assertEquals(uuids.take(2), first.map { it.first.uuid })
        // The oversized one goes out alone and does not hold up the one behind it.
        assertEquals(SyncOutcome.OK, runBlocking { Graph.sync.syncAll() })
        uuids.forEach { u ->
            val row = runBlocking { Graph.db.outbox().get(u) }!!
            assertEquals("SYNCED", row.status)
            assertTrue(row.serverInvoice!!.startsWith("INV-"))
        }
    }

    /** A pending transfer sale of one Teh Manis with a proof file of [proofBytes] bytes (none when 0). */
    private fun queueTransfer(i: Int, proofBytes: Int): String {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val uuid = UUID.randomUUID().toString()
        val proof = if (proofBytes == 0) null else File(ctx.filesDir, "proof-$uuid.jpg")
            .apply { writeBytes(ByteArray(proofBytes) { (it % 251).toByte() }) }.absolutePath
        val now = System.currentTimeMillis() + i
        val user = Graph.session.state.value.user!!
        runBlocking {
            Graph.db.outbox().insertTrx(OutboxEntity(uuid, storeId(), user.id, user.name, "T-$i-$now", now,
                Fmt.serverTime(now), "transfer", 8000.0, 0, "", 0.0, 0, 8000.0, 8000.0, 0.0, proof, "PENDING",
                0, null, null, null, null, null))
            Graph.db.outbox().insertItems(listOf(OutboxItemEntity(0, uuid, 102, null, "Teh Manis", "", "🍵", 8000.0, 1, null)))
        }
        return uuid
    }
}

/** A push the server cannot take now: retried, counted, and sent by "sync now" later. */
class SyncRetryTest : AppTest() {

    @Test
    fun serverFailureBumpsTheRetryAndSyncNowSendsItLater() {
        login()
        openKas()
        settle { true }
        gate.failPush = true
        sell("Kopi Susu")
        waitText("⏳ Tersimpan di perangkat · menunggu sinkron")
        settle { lastSale().retry == 1 }
        assertEquals("PENDING", lastSale().status)
        assertEquals("Server sedang pemeliharaan", lastSale().lastError)
        // The background worker asks WorkManager to try again, and the sale counts one more try.
        assertEquals(ListenableWorker.Result.retry(), runSyncWorker())
        assertEquals(2, lastSale().retry)
        click("Online")
        waitText("Penjualan belum terkirim")
        waitText("⚠ Server sedang pemeliharaan")
        gate.failPush = false
        click("SINKRONKAN SEKARANG")
        waitText("1 transaksi tersinkron")
        waitText("✓ Tersinkron ke server")
        assertEquals("SYNCED", lastSale().status)
    }

    companion object {
        private lateinit var gate: PushGate

        @JvmStatic @BeforeClass
        fun startGate() {
            gate = PushGate(AppTest.server.base)
            System.setProperty("pelleria.api.base", gate.base)
        }

        @JvmStatic @AfterClass
        fun stopGate() { gate.close() }
    }
}

/** An expired token ends the round as AUTH: nothing is counted against the sale, the banner asks for a new login. */
class SyncAuthTest : AppTest() {

    @Test
    fun expiredTokenEndsAsAuth() {
        login()
        waitText("Toko tertutup", timeoutMs = 30_000)
        Thread.sleep(3_500)     // the token lives three seconds
        openKas()
        sell("Kopi Susu")
        waitText("⏳ Tersimpan di perangkat · menunggu sinkron")
        waitText("Sesi berakhir. Login ulang agar 1 transaksi bisa terkirim.")
        waitText("Login ulang")
        assertTrue(Graph.session.state.value.authExpired)
        settle { !Graph.sync.state.value.syncing }
        assertEquals(SyncOutcome.AUTH, runBlocking { Graph.sync.syncAll() })
        // AUTH is not retried by WorkManager, and the sale keeps its count and its place in the queue.
        assertEquals(ListenableWorker.Result.success(), runSyncWorker())
        assertEquals("PENDING", lastSale().status)
        assertEquals(0, lastSale().retry)
    }

    companion object {
        @JvmStatic @BeforeClass
        fun shortTokens() {
            AppTest.server.close()
            AppTest.server = StubServer("--token-ttl", "3")
        }
    }
}

private fun storeId() = Graph.session.state.value.storeId

private fun lastSale(): OutboxEntity = runBlocking { Graph.db.outbox().recent(storeId(), 1).first().first() }

/** Waits, while the app's clock runs, for [cond] and for no sync round to be running. */
private fun AppTest.settle(cond: () -> Boolean) = rule.waitUntil(30_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    cond() && !Graph.sync.state.value.syncing
}

/** Sells one [product] for exact cash. */
private fun AppTest.sell(product: String) {
    click(product)
    click("REVIEW PESANAN ›")
    click("UANG PAS")
    click("PROSES PEMBAYARAN")
    waitText("Pembayaran berhasil")
}

/** Runs the background worker once, the way WorkManager would. */
private fun runSyncWorker(): ListenableWorker.Result {
    val exec = Executors.newSingleThreadExecutor()
    val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
        exec, WorkManagerTaskExecutor(exec), WorkerFactory.getDefaultWorkerFactory(),
        { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
    return runBlocking { SyncWorker(ApplicationProvider.getApplicationContext(), params).doWork() }
        .also { exec.shutdown() }
}

/** Sets a product's stock on the server the way a stock count by the owner does. */
private fun serverSetStock(productId: Long, count: Int) {
    val base = AppTest.server.base
    val login = http(base + "login.php", """{"username":"owner","password":"owner123","device_id":"owner","device_name":"t","app_version":"t"}""")
    val token = JSONObject(login.second).getJSONObject("data").getString("token")
    val res = http(base + "opname_push.php",
        """{"opnames":[{"client_uuid":"t-${UUID.randomUUID()}","items":[{"product_id":$productId,"variant_id":null,"counted":$count}]}]}""",
        mapOf("Authorization" to "Bearer $token"))
    assertTrue(res.second, res.second.contains("\"synced\""))
}

/** One HTTP call, sending [body] when given. Gives the status and the body. */
private fun httpBytes(url: String, body: String?, headers: Map<String, String>, method: String): Pair<Int, ByteArray> {
    val c = URL(url).openConnection() as HttpURLConnection
    c.requestMethod = method
    headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
    if (body != null) {
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
    }
    return c.responseCode to (if (c.responseCode < 400) c.inputStream else c.errorStream).use { it.readBytes() }
}

private fun http(url: String, body: String, headers: Map<String, String> = emptyMap()): Pair<Int, String> =
    httpBytes(url, body, headers, "POST").let { it.first to String(it.second) }

/**
 * Passes the app's calls on to the stub server; while [failPush] is set, push.php answers
 * HTTP 503 in the server's envelope instead, as a server under maintenance would.
 */
private class PushGate(target: String) : AutoCloseable {
    @Volatile var failPush = false
    private val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base: String

    init {
        val origin = target.substringBefore("/api/")
        srv.createContext("/") { ex ->
            val body = ex.requestBody.use { String(it.readBytes()) }.takeIf { ex.requestMethod == "POST" }
            val (code, out) = if (failPush && ex.requestURI.path.endsWith("/push.php")) {
                503 to """{"success":false,"code":"maintenance","message":"Server sedang pemeliharaan","data":null,"server_time":"${Fmt.serverTime(System.currentTimeMillis())}"}""".toByteArray()
            } else {
                val headers = listOf("Authorization", "X-KK-Token").mapNotNull { h -> ex.requestHeaders.getFirst(h)?.let { h to it } }.toMap()
                httpBytes(origin + ex.requestURI.toString(), body, headers, ex.requestMethod)
            }
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        srv.start()
        base = "http://127.0.0.1:${srv.address.port}/api/offline/"
    }

    override fun close() = srv.stop(0)
}
