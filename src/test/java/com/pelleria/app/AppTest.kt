package com.pelleria.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs MainActivity under Robolectric against stubs/server.py, one server a test class
 * (started before the application, whose ApiClient reads the server's address).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> =
        createAndroidComposeRule<MainActivity>()

    @After
    fun resetWorkManager() {
        WorkManagerImpl.setDelegate(null)
    }

    /** Each test has a data dir of its own, but FileProvider keeps the first one's roots. */
    @After
    fun resetFileProvider() {
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    /** The device gets a network with internet: what NetworkMonitor listens for. */
    fun online() {
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        rule.waitForIdle()
    }

    fun waitText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
        try {
            rule.waitUntil(timeoutMs) {
                // The main looper's clock moves only when told: let the app's delays run out.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: Throwable) {
            throw AssertionError("'$text' not shown; the screen holds:\n" + rule.onRoot().printToString(), e)
        }
    }

    /**
     * Waits until no sync runs. A sync.kick() or "sync now" while one runs is dropped, so the next
     * change's kick, or a tap on sync, then starts one that sends it.
     */
    fun syncIdle() = rule.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        !Graph.sync.state.value.syncing
    }

    fun click(text: String, substring: Boolean = false) {
        waitText(text, substring)
        val node = rule.onAllNodes(hasText(text, substring))[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    /** Logs in through the login screen and waits for the cashier screen. */
    fun login(user: String = "kasir", password: String = "kasir123") {
        online()
        waitText("Masukkan password")
        rule.onNodeWithText("Username atau email").performTextInput(user)
        rule.onNodeWithText("Masukkan password").performTextInput(password)
        click("Masuk →")
    }

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * After login: "Buka kas" on the closed-store screen, [amount] as the opening balance in the
     * open-kas prompt, "Buka kas" there; waits for the product list. A kas already open on the
     * server (from an earlier test of the class) is adopted by the app instead, with no prompt.
     * Then waits until the sync that the opening starts has ended.
     */
    fun openKas(amount: String = "100000") {
        rule.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shown("Toko tertutup") || shown("Cari produk / barcode…")
        }
        if (shown("Toko tertutup")) {
            click("BUKA KAS")
            // The prompt first asks the server whether the kas is open elsewhere.
            rule.waitUntil(15_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                !shown("⏳ Memeriksa apakah kas toko ini sudah dibuka di perangkat lain…") &&
                    (shown("Saldo awal") || shown("Cari produk / barcode…"))
            }
            if (shown("Saldo awal")) {
                rule.onNodeWithText("Saldo awal").performTextInput(amount)
                rule.onAllNodes(hasText("BUKA KAS")).onLast().performClick()
            }
        }
        waitText("Cari produk / barcode…", timeoutMs = 30_000)
        syncIdle()
    }

    companion object {
        lateinit var server: StubServer

        @JvmStatic @BeforeClass
        fun startServer() { server = StubServer() }

        @JvmStatic @AfterClass
        fun stopServer() { server.close() }
    }
}
