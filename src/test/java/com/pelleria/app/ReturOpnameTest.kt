package com.pelleria.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The last text field (with [text]): sheets lie over the cashier screen, so theirs come last. */
private fun AppTest.lastField(text: String? = null) =
    rule.onAllNodes(if (text == null) hasSetTextAction() else hasSetTextAction() and hasText(text))
        .let { it[it.fetchSemanticsNodes().size - 1] }

/** Logs in, opens Stock opname from the menu and counts 33 Teh Manis. */
private fun AppTest.countTehManis() {
    login()
    // The menu opens over whatever the cashier screen shows (the opening prompt or the products).
    waitText("⋮", timeoutMs = 30_000)
    rule.onNodeWithText("⋮").performSemanticsAction(SemanticsActions.OnClick)
    click("Stock opname")
    // The opname screen lies over the products screen: its fields are the last ones.
    lastField("Cari produk / barcode…").performTextInput("Teh Manis")
    lastField().performTextInput("33")
}

class ReturOpnameTest : AppTest() {

    /** Sells two Kopi Susu for exact cash and waits until the sale reached the server. */
    private fun sellKopiSusu() {
        click("Kopi Susu")
        click("Kopi Susu")
        click("REVIEW PESANAN ›")
        click("UANG PAS")
        click("PROSES PEMBAYARAN")
        waitText("✓ Tersinkron ke server", timeoutMs = 30_000)
        click("TRANSAKSI BARU")
    }

    private fun serverStock(id: Long): Int {
        val products = JSONObject(server.get("pull.php")).getJSONObject("data").getJSONArray("products")
        return (0 until products.length()).map { products.getJSONObject(it) }.first { it.getLong("id") == id }.getInt("stock")
    }

    /** The server's invoice number of the sale, as the return list shows it. */
    private fun invoiceShown(): String {
        waitText("INV-", substring = true)
        return rule.onAllNodes(hasText("INV-", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.first { it.text.startsWith("INV-") }.text
    }

    /** Waits for a condition on the server while the app's clock runs. */
    private fun until(cond: () -> Boolean) = rule.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        cond()
    }

    @Test
    fun returnsOneItemOfASyncedSale() {
        login()
        openKas()
        sellKopiSusu()
        click("⋮")
        click("Retur penjualan")
        val invoice = invoiceShown()
        click(invoice, substring = true)
        waitText("✓ Dicek ke server berdasarkan nomor transaksi: belum pernah diretur.")
        waitText("maks 2")
        // The sheet lies over the products screen, whose cards hold "+" too: the last "+" is the sheet's.
        rule.onAllNodes(hasText("+")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        syncIdle()
        click("PROSES RETUR")
        waitText("Retur dicatat · Rp 18.000 dikembalikan dari laci kas")
        // The return reaches the server, which then counts one Kopi Susu returned on the sale.
        until { server.get("retur_status.php?invoices=$invoice").contains("\"qty\": 1") }
        click("⋮")
        click("Retur penjualan")
        waitText("Sudah diretur Rp 18.000 · oleh Sari")
        click(invoice, substring = true)
        waitText("✓ Dicek ke server: transaksi ini sudah diretur 1×", substring = true)
        waitText("Rp 18.000 · dibeli 2 · sudah diretur 1", substring = true)
        waitText("maks 1")
    }

    @Test
    fun countsTwoProductsAndTheServerTakesTheCount() {
        countTehManis()
        lastField("Teh Manis").performTextReplacement("Roti Bakar")
        lastField().performTextInput("17")
        click("🔍 REVIEW OPNAME · 2 BERUBAH")
        waitText("2 produk berubah.")
        click("menyatakan hasil hitung ini benar", substring = true)
        syncIdle()
        click("✅ SIMPAN OPNAME")
        waitText("Opname dicatat · 2 produk berubah")
        until { serverStock(102) == 33 }
        assertEquals(17, serverStock(103))
    }
}

/** The store turns returns and counts off while the cashier is counting. */
class ReturOpnameOffTest : AppTest() {
    @Test
    fun countIsRefusedOnceTheStoreTurnsOpnameOff() {
        countTehManis()
        click("🔍 REVIEW OPNAME · 1 BERUBAH")
        click("menyatakan hasil hitung ini benar", substring = true)
        // The owner turns retur and opname off; the next background sync brings the store's features.
        restartServer { it.replace("\"retur\": true", "\"retur\": false").replace("\"opname\": true", "\"opname\": false") }
        runBlocking { Graph.sync.syncAll() }
        click("✅ SIMPAN OPNAME")
        waitText("Akun ini tidak punya izin Stock Opname.")
        rule.onNodeWithContentDescription("Kembali").performClick()
        rule.onNodeWithText("⋮").performSemanticsAction(SemanticsActions.OnClick)
        waitText("Sinkronisasi")
        assertTrue(rule.onAllNodes(hasText("Stock opname")).fetchSemanticsNodes().isEmpty())
    }

    /** Starts the server again on the same port from its saved state, changed by [edit]. */
    private fun restartServer(edit: (String) -> String) {
        val port = server.base.substringAfterLast(':').substringBefore('/')
        server.close()
        state.writeText(edit(state.readText()))
        // The old process may still hold the port for a moment.
        repeat(50) {
            server = runCatching { StubServer("--port", port, "--state", state.path) }.getOrNull() ?: return@repeat Thread.sleep(200)
            return
        }
        error("stub server did not restart")
    }

    companion object {
        private val state = File.createTempFile("shop", ".json").also { it.delete() }

        /** This class's server keeps its state in a file, so that it can restart changed. */
        @JvmStatic @BeforeClass
        fun serverWithState() {
            server.close()
            server = StubServer("--state", state.path)
        }
    }
}
