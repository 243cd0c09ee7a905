/*
 * Tests the selling flow against the stub server, from the product list through review and payment
 * to the receipt. Each test logs in, opens the kas and drives the screens by text. It then checks
 * the newest outbox row (lastSale) and the server's stock or sales read back through the JSON
 * helpers. The helpers find Compose nodes by text, by position or by semantics id, because sheets
 * lie over the cashier screen and several controls have no text. SellBeforeKasTest needs a server
 * where no kas is open, and it sells through the view model because the closed store shows no
 * products.
 */
package com.pelleria.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.pelleria.app.data.local.OutboxEntity
import com.pelleria.app.ui.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** Selling: from the product list through review and payment to the receipt. */
class SellTest : AppTest() {

    @Test
    fun sellsVariantAndBundleWithCouponForCashThenShowsReceiptAndStartsANewSale() {
        login()
        openKas()
        // Variant: Kaos Polos, size S.
        click("Kaos Polos")
        waitText("Pilih varian")
        // plusBeside taps the "+" on the row of the last "S" shown, which is the variant sheet's
        // row.
        plusBeside("S")
        click("SELESAI")
        // Bundle: Paket Sarapan, one drink and two foods.
        click("Paket Sarapan")
        waitText("Pilih Minuman")
        plusBeside("Kopi Susu")
        plusBeside("Roti Bakar")
        plusBeside("Roti Bakar")
        click("TAMBAH KE KERANJANG")
        waitText("2 item di keranjang")
        click("REVIEW PESANAN ›")
        // Two shirts: 2 × 75.000 + 30.000 = 180.000; HEMAT10 takes 10 %.
        plusBeside("Kaos Polos · S")
        waitText("Rp 75.000 × 2")
        typeInto("Kode kupon", "hemat10")
        click("PAKAI")
        waitText("Hemat Rp 18.000")
        typeInto("Nama pelanggan", "Andi Wijaya")
        typeInto("No. HP", "081211112222")
        click("SIMPAN")
        // 180.000 less HEMAT10's Rp 18.000 gives Rp 162.000.
        waitText("Rp 162.000")
        click("BAYAR ›")
        waitText("Total yang harus dibayar")
        // The cash field is found by its current text, "0", together with the set-text action.
        rule.onNode(hasSetTextAction() and hasText("0")).performTextInput("200000")
        // The change is 200.000 − 162.000 = Rp 38.000.
        waitText("Rp 38.000")
        click("PROSES PEMBAYARAN")
        waitText("Pembayaran berhasil")
        // Regex.matches needs the whole text to match. " +" lets the receipt pad the space between
        // label and amount.
        shownMatching(Regex("TOTAL +162\\.000"))
        shownMatching(Regex("Kembali +38\\.000"))

        val sale = lastSale()
        assertEquals(180000.0, sale.subtotal, 0.0)
        assertEquals("HEMAT10", sale.couponCode)
        assertEquals(162000.0, sale.total, 0.0)
        assertEquals(200000.0, sale.paid, 0.0)
        assertEquals(38000.0, sale.change, 0.0)
        assertEquals("Andi Wijaya", sale.customerName)
        // There are two item rows, one for each cart line (the shirt variant and the bundle), not
        // one per unit.
        assertEquals(2, runBlocking { Graph.db.outbox().itemsOf(sale.uuid) }.size)
        // Pushed: the server took two shirts and the two breads of the bundle off its stock.
        waitText("✓ Tersinkron ke server", timeoutMs = 30_000)
        // With a variant id, serverStock reads that variant's own stock rather than the product's.
        assertEquals(3, serverStock(105, 1051))
        assertEquals(18, serverStock(103))

        // No printer chosen: printing is refused and the printer list opens.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // BLUETOOTH_CONNECT is granted just above, so the refusal checked here is the no-printer
        // one.
        click("🖨 CETAK")
        waitText("Pilih printer dulu")
        waitText("🖨 Printer")
        rule.onNodeWithContentDescription("Tutup").performClick()
        click("TRANSAKSI BARU")
        waitText("0 item di keranjang")
    }

    @Test
    fun browsesScansAndPaysByTransferWithUniqueCodeAndProofPhoto() {
        login()
        openKas()
        // Grid: two cards side by side; list: one under the other.
        val (grid, list) = viewToggles()
        grid.performClick()
        rule.waitForIdle()
        // In grid mode the two cards share a top edge, within 1 px.
        assertEquals(bounds("Donat Gula").top, bounds("Kaos Polos").top, 1f)
        list.performClick()
        rule.waitForIdle()
        // In list mode Kaos Polos starts below the bottom of Donat Gula.
        assertTrue(bounds("Kaos Polos").top > bounds("Donat Gula").bottom)
        // Category and search.
        click("Pakaian")
        waitText("Kaos Polos")
        assertFalse(shown("Kopi Susu"))
        click("Semua")
        typeInto("Cari produk / barcode…", "roti")
        waitText("Roti Bakar")
        assertFalse(shown("Kopi Susu"))
        // Once typed into, the field no longer matches its placeholder, so it is found by the text
        // it now holds.
        rule.onNode(hasSetTextAction() and hasText("roti")).performTextClearance()
        // Scanner: a product's barcode goes into the cart, an unknown one becomes the search.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        scan("8990000000101")
        waitText("1 item di keranjang")
        // A code that matches no product ends up as the search text, which is cleared below.
        scan("12345")
        waitText("Barcode tidak cocok persis. Menampilkan hasil pencarian.")
        rule.onNode(hasSetTextAction() and hasText("12345")).performTextClearance()

        click("REVIEW PESANAN ›")
        typeInto("Kode kupon", "HEMAT10")
        click("PAKAI")
        // The cart holds one scanned item, which is below HEMAT10's minimum, so that coupon is
        // refused before KOPI5K is tried.
        waitText("Minimum pembelian Rp 50.000 untuk kupon ini.")
        rule.onNode(hasSetTextAction() and hasText("HEMAT10")).performTextClearance()
        typeInto("Kode kupon", "KOPI5K")
        click("PAKAI")
        waitText("Hemat Rp 5.000")
        click("BAYAR ›")
        click("Transfer")
        waitText("1234567890")
        // The "Kode unik" row's control has no text, so clickBeside finds it by its position.
        clickBeside("Kode unik")
        waitText("termasuk kode unik", substring = true)
        // Transfer needs its proof photo before the payment goes through.
        click("PROSES PEMBAYARAN")
        // The payment screen is still shown, so the first attempt without a proof photo was
        // refused.
        assertTrue(shown("Total yang harus dibayar"))
        click("Foto bukti transfer")
        val shot = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals("android.media.action.IMAGE_CAPTURE", shot.intent.action)
        // The app has already created its proof file in cacheDir/proofs before launching the
        // camera. single() fails if there are none or several. The test fills that file with a
        // JPEG before answering.
        val tmp = File(rule.activity.cacheDir, "proofs").listFiles()!!.single()
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", tmp)
        // The camera answers RESULT_OK with no data. The photo itself lives only in the file.
        shadowOf(rule.activity).receiveResult(shot.intent, Activity.RESULT_OK, null)
        waitText("✅ Bukti terlampir")
        click("PROSES PEMBAYARAN")
        waitText("Pembayaran berhasil")

        val sale = lastSale()
        assertEquals("transfer", sale.method)
        assertTrue(sale.uniqueCode in 10..99)
        // 13.000 is the cart after KOPI5K's Rp 5.000. With a unique code of 37, for example, the
        // total is 13.037.
        assertEquals(13000.0 + sale.uniqueCode, sale.total, 0.0)
        assertEquals(sale.total, sale.paid, 0.0)
        assertEquals(0.0, sale.change, 0.0)
        assertTrue(File(sale.proofPath!!).isFile)
        shownMatching(Regex("Kode unik +${sale.uniqueCode}"))
        // Pushed: the server holds one transfer sale of that total.
        waitText("✓ Tersinkron ke server", timeoutMs = 30_000)
        // The server's sales are grouped by method. single() asserts that exactly one transfer
        // group exists.
        val transfer = data("kas_external.php?from=").getJSONArray("sales").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.single { it.getString("method") == "transfer" }
        }
        assertEquals(1, transfer.getInt("cnt"))
        assertEquals(sale.total, transfer.getDouble("total"), 0.0)
    }

    @Test
    fun proofPhotoTakenWhileTheActivityIsRecreatedIsAttached() {
        login()
        openKas()
        click("Kopi Susu")
        click("REVIEW PESANAN ›")
        click("BAYAR ›")
        click("Transfer")
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        click("Foto bukti transfer")
        val shot = shadowOf(rule.activity).nextStartedActivityForResult
        // The device turns while the camera app is open.
        rule.activityRule.scenario.recreate()
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", File(rule.activity.cacheDir, "proofs").listFiles()!!.single())
        shadowOf(rule.activity).receiveResult(shot.intent, Activity.RESULT_OK, null)
        waitText("✅ Bukti terlampir")
    }

    @Test
    fun addingBeyondStockIsRefusedAndQrisPaysTheTotal() {
        login()
        openKas()
        // Donat Gula: three in stock.
        repeat(3) { click("Donat Gula") }
        waitText("3 item di keranjang")
        click("Donat Gula")
        // The fourth tap is refused and the cart count stays at 3.
        waitText("Stok Donat Gula habis")
        waitText("3 item di keranjang")
        click("REVIEW PESANAN ›")
        click("BAYAR ›")
        click("QRIS")
        waitText("PELLERIA DEMO")
        click("PROSES PEMBAYARAN")
        waitText("Pembayaran berhasil")
        val sale = lastSale()
        assertEquals("qris", sale.method)
        assertEquals(21000.0, sale.total, 0.0)
        // QRIS takes exactly the total, so paid equals total.
        assertEquals(21000.0, sale.paid, 0.0)
    }

    // --- helpers ---

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * An empty field is found by its placeholder, so this works only on a field that has not been
     * typed into yet.
     */
    private fun typeInto(placeholder: String, text: String) {
        waitText(placeholder)
        rule.onNode(hasSetTextAction() and hasText(placeholder)).performTextInput(text)
        rule.waitForIdle()
    }

    /**
     * Waits for the text, then takes the bounds of the first node that holds it.
     */
    private fun bounds(text: String): Rect = waitText(text).let { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().first().boundsInRoot }

    private fun shownMatching(re: Regex) {
        // A matcher that is always true collects every node, then each node's Text list is
        // flattened into one list of strings.
        val texts = rule.onAllNodes(SemanticsMatcher("any text") { true }).fetchSemanticsNodes()
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        assertTrue("no text matches $re in $texts", texts.any { re.matches(it) })
    }

    /** The last semantics node whose only text is [text]: the one drawn on top (a sheet). */
    private fun onlyText(text: String) = SemanticsMatcher("text is exactly $text") {
        // Only nodes whose text list is exactly [text] match. Nodes whose merged text holds "+"
        // next to other texts are left out.
        it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf(text)
    }

    private fun clickable(): List<SemanticsNode> = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()

    /** Clicks the first node (by [pick]) at or below the row of the last [label] shown. */
    private fun clickInRow(label: String, pick: (SemanticsNode) -> Boolean) {
        waitText(label)
        // The last node with the label is used, since a sheet's rows come after the screen beneath
        // it.
        val l = rule.onAllNodes(hasText(label)).fetchSemanticsNodes().last().boundsInRoot
        // Candidates are the picked clickable nodes whose centre lies no more than 2 px above the
        // label's centre. The nearest of them below wins, and minBy throws if there are none.
        val target = clickable().filter(pick).filter { it.boundsInRoot.center.y >= l.center.y - 2f }
            .minBy { it.boundsInRoot.center.y }
        // The snapshot node is found again by its semantics id so that it can be clicked.
        rule.onNode(SemanticsMatcher("node ${target.id}") { it.id == target.id }).performClick()
        rule.waitForIdle()
    }

    /** The stepper's + in the row of [label]. */
    private fun plusBeside(label: String) = clickInRow(label) { onlyText("+").matches(it) }

    /** A control without text (a switch) in the row of [label]. */
    private fun clickBeside(label: String) = clickInRow(label) {
        // Nodes starting at the left edge (left == 0) are left out.
        it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() && it.boundsInRoot.left > 0f
    }

    /** The grid and list buttons: the two text-less buttons right of the scan button. */
    private fun viewToggles(): Pair<androidx.compose.ui.test.SemanticsNodeInteraction, androidx.compose.ui.test.SemanticsNodeInteraction> {
        val scan = rule.onNodeWithContentDescription("Pindai barcode").fetchSemanticsNode().boundsInRoot
        val ids = clickable().filter {
            it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
                kotlin.math.abs(it.boundsInRoot.center.y - scan.center.y) < 4f && it.boundsInRoot.left > scan.left
        }.sortedBy { it.boundsInRoot.left }.map { it.id }
        assertEquals(2, ids.size)
        val node = { id: Int -> rule.onNode(SemanticsMatcher("node $id") { it.id == id }) }
        return node(ids[0]) to node(ids[1])
    }

    /** Taps the scan button and answers the scanner activity with [code]. */
    private fun scan(code: String) {
        rule.onNodeWithContentDescription("Pindai barcode").performClick()
        rule.waitForIdle()
        // The scan button has started the scanner activity. Its intent is answered with
        // SCAN_RESULT as the scanned code.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
        // Advancing the main looper by 100 ms lets work the app posts after the result run before
        // the UI is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        rule.waitForIdle()
    }

    private fun data(path: String): JSONObject = JSONObject(server.get(path)).getJSONObject("data")

    /** Stock the server holds for product [id] (or its variant [variantId]). */
    private fun serverStock(id: Long, variantId: Long? = null): Int {
        val products = data("pull.php").getJSONArray("products")
        // first throws if the product is missing from pull.php.
        val p = (0 until products.length()).map { products.getJSONObject(it) }.first { it.getLong("id") == id }
        if (variantId == null) return p.getInt("stock")
        val vs = p.getJSONArray("variants")
        return (0 until vs.length()).map { vs.getJSONObject(it) }.first { it.getLong("id") == variantId }.getInt("stock")
    }

    /**
     * This reads the first emission of the store's recent-sales flow, limited to one row. single()
     * fails if the outbox is empty.
     */
    private fun lastSale(): OutboxEntity =
        runBlocking { Graph.db.outbox().recent(Graph.session.state.value.storeId, 1).first() }.single()
}

/** A sale before the kas is open (a fresh server, so no kas is open anywhere). */
class SellBeforeKasTest : AppTest() {
    @Test
    fun saleBeforeTheKasIsOpenIsRefused() {
        login()
        waitText("Toko tertutup", timeoutMs = 30_000)
        // The closed-store screen offers no products, so the sale goes through the view model.
        val vm = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        // runOnIdle calls the view model on the UI thread once Compose is idle. It adds one unit
        // of product 101, enters 18.000 as cash, then pays.
        rule.runOnIdle {
            vm.addLine(101, null, 1)
            vm.quickPay(18000.0)
            vm.pay()
        }
        waitText("Toko tertutup. Buka kas dulu (saldo awal) sebelum berjualan.")
        // The refused sale leaves no row in the store's outbox.
        assertTrue(runBlocking { Graph.db.outbox().recent(Graph.session.state.value.storeId, 1).first() }.isEmpty())
    }
}
