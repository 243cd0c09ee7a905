package com.pelleria.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import android.os.Looper
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.robolectric.Shadows.shadowOf

/** Clicks the last node with [text]: the one on the topmost sheet. */
private fun AppTest.clickLast(text: String, substring: Boolean = false) {
    waitText(text, substring)
    val nodes = rule.onAllNodes(hasText(text, substring))
    val node = nodes[nodes.fetchSemanticsNodes().size - 1]
    runCatching { node.performScrollTo() }
    node.performClick()
    rule.waitForIdle()
}

/** Closes the topmost sheet with its "Tutup" (×) button. */
private fun AppTest.closeSheet() {
    val nodes = rule.onAllNodesWithContentDescription("Tutup")
    nodes[nodes.fetchSemanticsNodes().size - 1].performClick()
    rule.waitForIdle()
}

/** Types into the text field that shows [placeholder]. */
private fun AppTest.type(placeholder: String, value: String) {
    waitText(placeholder)
    val nodes = rule.onAllNodes(hasText(placeholder) and hasSetTextAction())
    nodes[nodes.fetchSemanticsNodes().size - 1].performTextInput(value)
    rule.waitForIdle()
}

/** Opens the menu (⋮ in the header) and taps [row]. */
private fun AppTest.menu(row: String) {
    click("⋮")
    waitText("Menu")
    clickLast(row)
}

/** Waits until [path] on the server answers with text holding [part]. */
private fun AppTest.awaitServer(path: String, part: String): String {
    var last = ""
    try {
        rule.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            last = AppTest.server.get(path)
            last.contains(part)
        }
    } catch (e: Throwable) {
        throw AssertionError("$path never held '$part': $last", e)
    }
    return last
}

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class KasTest : AppTest() {
    @Test
    fun a_opensRecordsEntriesClosesAndPrintsTheReport() {
        val printer = BtPrinter()
        login()
        // With no kas open the prompt comes up by itself over "Toko tertutup"; put away, the
        // closed store's own button brings it back.
        waitText("🔓 Buka kas", timeoutMs = 30_000)
        closeSheet()
        waitText("Toko tertutup")
        click("BUKA KAS")
        waitText("🔓 Buka kas")
        type("Saldo awal", "150000")
        syncIdle()
        clickLast("BUKA KAS")
        waitText("Kas dibuka · Saldo: Rp 150.000")
        waitText("Cari produk / barcode…")
        awaitServer("kas_current.php", "150000")
        // The printer the report goes to.
        menu("Printer"); click(BtPrinter.NAME); waitText("✓ Dipilih"); closeSheet()

        menu("Kas masuk / keluar")
        click("Kas masuk")
        type("Nominal", "50000")
        click("SIMPAN KAS MASUK")
        waitText("Kas masuk berhasil dicatat.")

        // Cash out beyond the drawer is refused with the code's message; within it is recorded.
        menu("Kas masuk / keluar")
        type("Nominal", "500000")
        click("SIMPAN KAS KELUAR")
        waitText("melebihi saldo saat ini (Rp 200.000)", substring = true)
        rule.onAllNodes(hasSetTextAction() and (hasText("500000") or hasText("500.000")))[0].performTextReplacement("20000")
        syncIdle()
        click("SIMPAN KAS KELUAR")
        waitText("Kas keluar berhasil dicatat.")
        awaitServer("kas_current.php", "\"amount\": 20000")

        // A cash sale adds its total to the drawer.
        click("Kopi Susu")
        click("REVIEW PESANAN ›")
        click("BAYAR ›")
        rule.onNode(hasSetTextAction() and hasText("0")).performTextInput("20000")
        click("PROSES PEMBAYARAN")
        waitText("Pembayaran berhasil")
        click("TRANSAKSI BARU")

        menu("Tutup kas")
        waitText("Rp 198.000")
        type("0", "193000")
        waitText("⚠ Kurang Rp 5.000")
        syncIdle()
        clickLast("TUTUP KAS")
        waitText("📄 Laporan kas")
        waitText("LAPORAN PENUTUPAN KAS")

        click("🖨 CETAK")
        val job = printer.awaitJob(this, "LAPORAN PENUTUPAN KAS")
        assertTrue(job.contains(BtPrinter.INIT))
        assertTrue(job, job.contains("-Rp 5.000 (Kurang)"))
        waitText("Laporan kas dicetak")

        click("SELESAI")
        waitText("Toko tertutup")
        waitText("Saldo akhir (hitung fisik) Rp 193.000")
        val report = awaitServer("kas_last_report.php", "\"available\": true")
        assertTrue(report, report.contains("193000"))
        assertTrue(AppTest.server.get("kas_current.php").contains("\"session\": null"))
    }

    @Test
    fun b_lastReportComesFromTheServerOnANewDevice() {
        login()
        // A fresh database: the closed kas of the test before comes back from kas_last_report.
        waitText("Toko tertutup", timeoutMs = 30_000)
        waitText("Saldo akhir (hitung fisik) Rp 193.000")
        // The open-kas prompt comes up by itself over the closed store: put it away first.
        waitText("🔓 Buka kas")
        closeSheet()
        click("📄 LAPORAN KAS TERAKHIR")
        waitText("LAPORAN PENUTUPAN KAS")
    }

    @Test
    fun c_opensNoSecondKasWhenAnotherDeviceOpenedOneMeanwhile() {
        login()
        waitText("🔓 Buka kas", timeoutMs = 30_000)
        type("Saldo awal", "150000")
        // While the prompt is up, the owner opens the store's kas on another device.
        openKasElsewhere("other-1", 80000)
        clickLast("BUKA KAS")
        waitText("Kas sudah dibuka oleh Budi — dilanjutkan (Rp 80.000)")
        waitText("Cari produk / barcode…")
        val kas = runBlocking { Graph.db.kas().activeOnce(Graph.session.state.value.storeId) }!!
        assertEquals("other-1", kas.uuid)
        val current = AppTest.server.get("kas_current.php")
        assertTrue(current, current.contains("\"others_open\": 0") && current.contains("\"client_uuid\": \"other-1\""))
    }

    /** Opens a kas on the server as the owner from another device (kas_push.php). */
    private fun openKasElsewhere(uuid: String, amount: Int) {
        val now = java.time.LocalDateTime.now(java.time.ZoneId.of("Asia/Jakarta")).withNano(0).toString().replace('T', ' ')
        val res = AppTest.server.post("kas_push.php", """{"sessions":[{"client_uuid":"$uuid","opened_at":"$now","opening_balance":$amount,""" +
            """"opened_by":"Budi","user_id":2,"status":"open","entries":[]}]}""", "owner", "owner123", "tablet-2")
        assertTrue(res, res.contains("synced"))
    }
}

/** A kas already open on the server (from the seed) is adopted instead of opening a second one. */
class KasAdoptTest : AppTest() {
    @Test
    fun adoptsTheKasOpenOnTheServer() {
        login()
        // The sync after login finds the store's kas open on the server and takes it over:
        // no "Toko tertutup", the kas of 1 January is the one running.
        waitText("Cari produk / barcode…", timeoutMs = 30_000)
        waitText("Kas dibuka 01/01/2025 belum ditutup.", substring = true)
        click("Tutup kas")
        waitText("🔒 Tutup kas")
        waitText("oleh Budi", substring = true)
        waitText("Rp 100.000")
        val kas = runBlocking { Graph.db.kas().activeOnce(Graph.session.state.value.storeId) }!!
        assertEquals("k1", kas.uuid)
        assertEquals(100000.0, kas.openingBalance, 0.0)
    }

    companion object {
        @JvmStatic @BeforeClass
        fun startServer() {
            val seed = File("stubs/seed.json").readText().trimEnd().removeSuffix("}") +
                """, "kas": [{"client_uuid": "k1", "opened_at": "2025-01-01 07:00:00", "opening_balance": 100000, "opened_by": "Budi", "user_id": 2}]}"""
            val f = File.createTempFile("seed-kas", ".json").apply { writeText(seed); deleteOnExit() }
            AppTest.server = StubServer("--seed", f.absolutePath)
        }
    }
}
