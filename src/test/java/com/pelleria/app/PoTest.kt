package com.pelleria.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import coil.Coil
import com.pelleria.app.ui.MainViewModel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PoTest : AppTest() {
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    /** After login: the kas is opened (the DP and settlement are paid into it), then ⋮ → PO. */
    private fun openPoSheet() {
        openKas()
        click("⋮")
        click("Pre-order (PO)")
        waitText("＋ BUAT PO")
    }

    /** Another device records a PO for [customer], [qty] × product [productId], paid in full; the app opens it. */
    private fun openPaidPoOfAnotherDevice(poNo: String, customer: String, productId: Int, qty: Int, total: Int) {
        postAsOtherDevice("po_push.php", """{"ops":[{"op":"create","client_uuid":"${UUID.randomUUID()}",
            "po_no":"$poNo","customer_name":"$customer","items":[{"product_id":$productId,"qty":$qty}],
            "dp_amount":$total,"paid":$total,"method":"cash"}]}""")
        login()
        openPoSheet()
        click(poNo)
    }

    /** The server's PO (po_pull.php, as the owner) with this customer, once [ok] holds for it. */
    private fun serverPo(customer: String, ok: (JSONObject) -> Boolean): JSONObject {
        val end = System.currentTimeMillis() + 20_000
        var last: JSONObject? = null
        while (true) {
            val pos = JSONObject(server.get("po_pull.php")).getJSONObject("data").getJSONArray("pos")
            last = (0 until pos.length()).map { pos.getJSONObject(it) }.lastOrNull { it.getString("customer_name") == customer }
            if (last != null && ok(last)) return last
            if (System.currentTimeMillis() > end) throw AssertionError("server PO of $customer: $last")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(100)
        }
    }

    @Test
    fun createsPoWithDownPaymentThenSettlesAndHandsOverWithProofPhoto() {
        login()
        openPoSheet()
        click("＋ BUAT PO")
        // Kopi Susu (18.000) and Teh Manis (8.000), each found through the pick step's search.
        rule.onNodeWithText("Cari produk…").performTextInput("Kopi")
        rule.onAllNodes(plusButton)[0].performClickAndIdle()
        rule.onNodeWithText("Kopi").performTextReplacement("Teh")
        rule.onAllNodes(plusButton)[0].performClickAndIdle()
        waitText("2 item")
        click("LANJUT ›")
        rule.onNodeWithText("Nama pelanggan").performTextInput("Andi Wijaya")
        rule.onNodeWithText("No HP (opsional)").performTextInput("081211112222")
        scrollTo("50%")
        click("50%")
        click("BAYAR DP ›")
        waitText("Rp 13.000", substring = true)
        click("Uang pas")
        click("✅ SIMPAN PO")
        // The PO receipt, with the QR of its invoice.
        waitText("🧾 Struk PO")
        waitText("Pelanggan: Andi Wijaya", substring = true)
        waitText("Scan QR ini dari ikon scan di daftar PO untuk membuka PO.")
        waitText("Kode: ", substring = true)

        val held = serverPo("Andi Wijaya") { true }
        assertEquals("dp_paid", held.getString("status"))
        assertEquals(26000.0, held.getDouble("total"), 0.0)
        assertEquals(13000.0, held.getDouble("dp_paid"), 0.0)
        assertEquals(2, held.getJSONArray("items").length())

        click("SELESAI")
        syncIdle()
        click("LUNASI SISA RP 13.000", substring = true)
        click("Uang pas")
        click("✅ LUNASI")
        waitText("🧾 Struk Pelunasan")
        click("SELESAI")
        waitText("✅ Lunas")
        // The sync that sends the settlement pulls the PO back with new item rows: tick after it.
        serverPo("Andi Wijaya") { it.getString("status") == "completed" }
        syncIdle()

        // Every item ticked but no proof photo: refused, nothing recorded.
        click("Centang semua")
        click("📦 AMBIL / SERAHKAN")
        waitText("Lampirkan foto bukti pengambilan.")
        val uuid = vm.poList.value.single { it.po.customerName == "Andi Wijaya" }.po.uuid
        assertEquals("completed", runBlocking { Graph.db.po().get(uuid)!!.status })

        handOverWithProofPhoto()
        val done = serverPo("Andi Wijaya") { it.getString("picked_up_at").isNotBlank() }
        assertEquals("completed", done.getString("status"))
        assertEquals(0.0, done.getDouble("remaining"), 0.0)
        assertTrue(done.getString("pickup_proof"), done.getString("pickup_proof").startsWith("uploads/po-pickup"))
    }

    @Test
    fun handsOverPaidPoThatNeedsMoreThanHalfTheStock() {
        // Another device records 2 × Donat Gula (stock 3), paid in full: its own units are not reserved twice.
        openPaidPoOfAnotherDevice("PO-LAIN-0002", "Dewi Kusuma", 104, 2, 14000)
        waitText("Stok tersedia 3")
        click("Centang semua")
        handOverWithProofPhoto()
        serverPo("Dewi Kusuma") { it.getString("picked_up_at").isNotBlank() }
    }

    @Test
    fun pickupPhotoTakenWhileTheActivityIsRecreatedIsAttached() {
        openPaidPoOfAnotherDevice("PO-LAIN-0004", "Tono Saputra", 102, 1, 8000)
        // The device turns while the camera app is open.
        takeProofPhoto { rule.activityRule.scenario.recreate() }
        // The sheet comes back on its list; the PO's detail then takes the camera's result.
        click("PO-LAIN-0004")
        waitText("✅ Bukti terlampir")
    }

    @Test
    fun showsProofPhotoOfPoPickedUpOnAnotherDevice() {
        val uuid = UUID.randomUUID().toString()
        val photo = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        postAsOtherDevice("po_push.php", """{"ops":[{"op":"create","client_uuid":"$uuid","po_no":"PO-LAIN-0003",
            "customer_name":"Sari Utami","items":[{"product_id":101,"qty":1}],"dp_amount":18000,"paid":18000,"method":"cash"},
            {"op":"pickup","client_uuid":"${UUID.randomUUID()}","po_uuid":"$uuid",
            "proof_image":"${Base64.getEncoder().encodeToString(photo.toByteArray())}"}]}""")
        val url = server.base.substringBefore("/api/") + "/" + serverPo("Sari Utami") { true }.getString("pickup_proof")
        login()
        openPoSheet()
        click("PO-LAIN-0003")
        waitText("📎 Foto bukti pengambilan")
        // The thumbnail's request succeeded: Coil keeps what it decoded under the image's address.
        val loader = Coil.imageLoader(rule.activity)
        rule.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            loader.memoryCache?.keys?.any { it.key == url } == true
        }
    }

    @Test
    fun pullsPoFromAnotherDeviceRefusesPickupBeforeSettlingAndCancels() {
        // Another device records a PO with a down payment for Rina (2 × Roti Bakar).
        postAsOtherDevice("po_push.php", """{"ops":[{"op":"create","client_uuid":"${UUID.randomUUID()}",
            "po_no":"PO-LAIN-0001","customer_name":"Rina Lestari","customer_phone":"081233334444",
            "items":[{"product_id":103,"qty":2}],"dp_amount":10000,"paid":10000,"method":"cash"}]}""")
        login()
        openPoSheet()
        click("PO-LAIN-0001")
        waitText("Rina Lestari", substring = true)
        waitText("Rp 20.000", substring = true)

        // Not settled: no hand-over on screen, and the view model refuses it.
        assertTrue(rule.onAllNodes(hasText("AMBIL / SERAHKAN", substring = true)).fetchSemanticsNodes().isEmpty())
        val po = vm.poList.value.single { it.po.poNo == "PO-LAIN-0001" }.po
        assertEquals("PO belum lunas, belum bisa diambil", vm.pickupPo(po, "/tmp/foto.jpg"))

        syncIdle()
        click("❌ BATAL")
        click("YA, BATALKAN")
        waitText("PO PO-LAIN-0001 dibatalkan")
        // The sheet's toast goes away by itself.
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.onAllNodes(hasText("PO PO-LAIN-0001 dibatalkan")).fetchSemanticsNodes().isEmpty()
        }
        serverPo("Rina Lestari") { it.getString("status") == "cancelled" }
    }

    /** A stepper's "+" alone (product cards of the cashier screen behind the sheet merge theirs). */
    private val plusButton = SemanticsMatcher("stepper +") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf("+")
    }

    /**
     * The camera (TakePicture through the activity result API, its photo written behind the URI);
     * [whileOpen] runs before the camera app answers.
     */
    private fun takeProofPhoto(whileOpen: () -> Unit = {}) {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        click("📷 AMBIL FOTO")
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        whileOpen()
        @Suppress("DEPRECATION")
        val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        rule.activity.contentResolver.openOutputStream(uri)!!.use {
            ImageIO.write(BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
    }

    /** With every item ticked: the proof photo, then AMBIL / SERAHKAN. */
    private fun handOverWithProofPhoto() {
        takeProofPhoto()
        waitText("✅ Bukti terlampir")
        syncIdle()
        click("📦 AMBIL / SERAHKAN")
        waitText("Sudah diambil", substring = true)
    }

    /** Scrolls whichever lazy list holds [text] to it. */
    private fun scrollTo(text: String) {
        val lists = rule.onAllNodes(hasScrollToNodeAction())
        val n = lists.fetchSemanticsNodes().size
        check((0 until n).any { i -> runCatching { lists[i].performScrollToNode(hasText(text)) }.isSuccess }) { "no list holds $text" }
        rule.waitForIdle()
    }

    private fun androidx.compose.ui.test.SemanticsNodeInteraction.performClickAndIdle() {
        performClick()
        rule.waitForIdle()
    }

    /** A push from another device (its own login), straight to the server. */
    private fun postAsOtherDevice(path: String, body: String) {
        val res = JSONObject(server.post(path, body, "kasir", "kasir123", "lain"))
        assertEquals("synced", res.getJSONObject("data").getJSONArray("results").getJSONObject(0).getString("status"))
    }
}
