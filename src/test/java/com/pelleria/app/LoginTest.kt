package com.pelleria.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Start, login, menu and logout against a plain server. */
class LoginTest : AppTest() {

    @Test
    fun opensOnLoginThenOnTheCashierScreenAtTheNextLaunch() {
        waitText("Masuk ke Kasir")
        // No session yet: the login screen offers no way back.
        assertTrue(rule.onAllNodes(hasText("Kembali ke kasir")).fetchSemanticsNodes().isEmpty())
        login()
        waitText("⋮", timeoutMs = 30_000)
        relaunch()
        waitText("⋮")
        assertTrue(rule.onAllNodes(hasText("Masuk ke Kasir")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun loginRefusesBlankFieldsOfflineAndAWrongPassword() {
        click("Masuk →")
        waitText("Username dan password wajib diisi.", substring = true)
        rule.onNodeWithText("Username atau email").performTextInput("kasir")
        rule.onNodeWithText("Masukkan password").performTextInput("salah")
        click("Masuk →")
        waitText("Login butuh internet. Nyalakan internet lalu coba lagi.", substring = true)
        online()
        click("Masuk →")
        waitText("Username atau password salah.", substring = true)
        assertNull(Graph.session.token())
        // The server refuses a sixth try within 15 minutes; the screen says so.
        rule.onNodeWithText("kasir").performTextClearance()
        rule.onNodeWithText("Username atau email").performTextInput("tamu")
        repeat(6) { click("Masuk →") }
        waitText("Terlalu banyak percobaan. Coba lagi 15 menit lagi.", substring = true)
    }

    @Test
    fun loginShowsTheAppLogoFromTheServersBranding() {
        waitText("Masuk ke Kasir")
        val url = server.base.substringBefore("/api/") + "/static/app-logo.png"
        val loader = Coil.imageLoader(ApplicationProvider.getApplicationContext<Context>())
        rule.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            loader.memoryCache?.keys?.any { it.key == url } == true
        }
        assertEquals(url, Graph.session.state.value.appLogoUrl)
        // The text logo is only the fallback while no image could be shown.
        assertTrue(rule.onAllNodes(hasText("TokoKu.")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun menuOpensEverySheetItNames() {
        login()
        openKas()
        // Each row and what its sheet shows first.
        val sheets = listOf(
            "Kas masuk / keluar" to "💵 Kas masuk / keluar",
            "Tutup kas" to "🔒 Tutup kas",
            "Retur penjualan" to "↩ Retur penjualan",
            "Stock opname" to "📋 Opname stok",
            "Pre-order (PO)" to "🧾 Purchase Order",
            "Order online" to "🛒 Order Online",
            "Printer" to "🖨 Printer",
            "Sinkronisasi" to "⟳ Sinkronisasi",
            "Keluar" to "🚪 Keluar dari akun?",
        )
        for ((row, title) in sheets) {
            click("⋮")
            click(row)
            waitText(title)
            rule.activity.onBackPressedDispatcher.onBackPressed()
            rule.waitForIdle()
            assertTrue(title, rule.onAllNodes(hasText(title)).fetchSemanticsNodes().isEmpty())
        }
        // With the kas closed the menu offers the last kas report.
        click("⋮")
        click("Tutup kas")
        rule.onNode(hasSetTextAction() and hasText("0")).performTextInput("100000")
        click("TUTUP KAS")
        click("SELESAI")
        closeOpenKasPrompt()
        click("⋮")
        click("Laporan kas terakhir")
        waitText("📄 Laporan kas")
    }

    @Test
    fun logoutWithNothingPendingReturnsToLogin() {
        login()
        closeOpenKasPrompt()
        click("⋮")
        click("Keluar")
        waitText("🚪 Keluar dari akun?")
        assertTrue(rule.onAllNodes(hasText("belum terkirim", substring = true)).fetchSemanticsNodes().isEmpty())
        val token = Graph.session.token()!!
        click("KELUAR")
        waitText("Masuk ke Kasir")
        assertNull(Graph.session.token())
        // The server has let the token go.
        val ping = java.net.URL(server.base + "ping.php").openConnection() as java.net.HttpURLConnection
        ping.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(401, ping.responseCode)
    }
}

/** An expired session and a logout with pending sales, against a server whose tokens live 5 s. */
class LoginExpiryTest : AppTest() {
    companion object {
        @JvmStatic @BeforeClass
        fun shortTokens() { server.close(); server = StubServer("--token-ttl", "5") }
    }

    /** Logs in, opens the kas, lets the token expire, then sells one Kopi Susu: its push meets a 401. */
    private fun sellAfterExpiry() {
        login()
        openKas()
        Thread.sleep(5_500)
        sellOne("Kopi Susu")
    }

    @Test
    fun expiredSessionAsksToLogInAgainThenSends() {
        sellAfterExpiry()
        waitText("Sesi berakhir. Login ulang agar 1 transaksi bisa terkirim.")
        click("Login ulang")
        click("Kembali ke kasir")
        click("Login ulang")
        rule.onNodeWithText("Username atau email").performTextInput("kasir")
        rule.onNodeWithText("Masukkan password").performTextInput("kasir123")
        click("Masuk →")
        waitText("Cari produk / barcode…", timeoutMs = 30_000)
        rule.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            runBlocking { Graph.db.outbox().pendingCount(Graph.session.state.value.storeId).first() } == 0
        }
        assertTrue(rule.onAllNodes(hasText("Login ulang")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun logoutWithPendingSalesWarns() {
        sellAfterExpiry()
        waitText("Sesi berakhir", substring = true)
        click("⋮")
        click("Keluar")
        waitText("Ada 1 transaksi belum terkirim", substring = true)
        click("KELUAR")
        waitText("Masuk ke Kasir", timeoutMs = 20_000)
        // The sale stays on the device, to be sent after the next login.
        assertEquals(1, runBlocking { Graph.db.outbox().pendingCount(Graph.session.state.value.storeId).first() })
    }
}

/** Catalog download and refresh against a server that keeps its state in a file, so that it can be stopped, changed and started again. */
class LoginCatalogTest : AppTest() {
    companion object {
        private val state = File.createTempFile("pelleria-state", ".json").apply { delete(); deleteOnExit() }
        private lateinit var port: String

        @JvmStatic @BeforeClass
        fun stateServer() {
            server.close()
            server = StubServer("--state", state.path)
            port = server.base.substringAfter("127.0.0.1:").substringBefore("/")
            server.get("ping.php")      // a login: the state file now exists
        }

        /** Stops the server, edits its state file, starts it again on the same address. */
        fun restart(edit: (JSONObject) -> Unit) {
            stop()
            val s = JSONObject(state.readText())
            edit(s)
            state.writeText(s.toString())
            server = StubServer("--state", state.path, "--port", port)
        }

        fun stop() {
            server.close()
            while (runCatching { java.net.Socket("127.0.0.1", port.toInt()).close() }.isSuccess) Thread.sleep(50)
        }
    }

    @Test
    fun catalogDownloadShowsTheErrorAndRetries() {
        // A bundle whose pool names a product the server lacks: the server's pull fails.
        restart { it.getJSONObject("bundles").put("999", JSONArray("""[{"id":9,"group_name":"X","total_qty":1,"pool":[{"product_id":999}]}]""")) }
        login()
        waitText("Kesalahan server", substring = true, timeoutMs = 30_000)
        waitText("Mengunduh produk")
        // Logged in without a catalog: the next launch opens on login again.
        relaunch()
        login()
        waitText("Kesalahan server", substring = true, timeoutMs = 30_000)
        stop()
        click("COBA LAGI")
        waitText("Koneksi terputus saat mengunduh data toko.")
        restart { it.getJSONObject("bundles").remove("999") }
        click("COBA LAGI")
        waitText("⋮", timeoutMs = 30_000)
    }

    @Test
    fun refreshCatalogShowsAProductChangedOnTheServer() {
        login()
        openKas()
        waitText("Kopi Susu")
        restart { s ->
            val products = s.getJSONArray("products")
            for (i in 0 until products.length()) products.getJSONObject(i).takeIf { it.getInt("id") == 101 }?.put("name", "Kopi Susu Aren")
        }
        click("⋮")
        click("Perbarui katalog")
        waitText("Katalog diperbarui")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        waitText("Kopi Susu Aren")
    }
}

/** On the cashier screen of a closed store: closes the open-kas prompt the app shows there, if it shows. */
private fun AppTest.closeOpenKasPrompt() {
    fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    rule.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        shown("🔓 Buka kas") || shown("Cari produk / barcode…")
    }
    if (rule.onAllNodes(hasText("🔓 Buka kas")).fetchSemanticsNodes().isNotEmpty()) {
        rule.onNodeWithContentDescription("Tutup").performClick()
        rule.waitForIdle()
    }
}

/** Sells one unit of a plain product for the exact amount, in cash. */
private fun AppTest.sellOne(product: String) {
    click(product)
    click("REVIEW PESANAN ›")
    click("UANG PAS")
    click("PROSES PEMBAYARAN")
    waitText("Pembayaran berhasil")
    click("TRANSAKSI BARU", substring = true)
}

/** A new start with the same app data: a new Graph (read from storage), a new view model, the activity recreated. */
private fun AppTest.relaunch() {
    rule.activity.viewModelStore.clear()
    Graph.init(ApplicationProvider.getApplicationContext())
    rule.activityRule.scenario.recreate()
    rule.waitForIdle()
}
