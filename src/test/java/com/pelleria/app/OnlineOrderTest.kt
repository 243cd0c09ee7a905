/*
 * Drives the cashier screens through the online-order flow and checks each outcome against the
 * stub server's JSON. The private helpers read the response's "data" object. order looks up one
 * online order by its number through oo_pull.php, and stock reads a product's stock through
 * pull.php. The first test moves OL-0001 on, takes cash for it, syncs, and polls the server until
 * the order is completed. The second test shows that refused coupons and short cash leave OL-0002
 * in "confirmed".
 */
package com.pelleria.app

import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class OnlineOrderTest : AppTest() {
    /**
     * The !! throws if the response has no "data" object, so a failed server call fails the test
     * right here.
     */
    private fun data(path: String): JsonObject = Json.parseToJsonElement(server.get(path)).jsonObject["data"]!!.jsonObject

    /**
     * first throws NoSuchElementException when no pulled order has this order_no.
     */
    private fun order(no: String): JsonObject =
        data("oo_pull.php")["orders"]!!.jsonArray.map { it.jsonObject }.first { it["order_no"]!!.jsonPrimitive.content == no }

    /**
     * Stock is parsed as a double and then truncated, so both "48" and "48.0" give 48.
     */
    private fun stock(id: Int): Int =
        data("pull.php")["products"]!!.jsonArray.map { it.jsonObject }.first { it["id"]!!.jsonPrimitive.content == "$id" }["stock"]!!
            .jsonPrimitive.content.toDouble().toInt()

    /** Logs in, opens the kas, then ⋮ → Order online, and opens the order pulled from the server. */
    private fun openOrder(no: String) {
        login()
        openKas()
        click("⋮")
        click("Order online")
        click(no)
    }

    @Test
    fun serverOrderIsMovedOnThenCompletedWithCashAndSynced() {
        openOrder("OL-0001")
        click("Diproses", substring = true)
        waitText("OL-0001: Diproses")
        click("💳 BAYAR & SELESAI")
        waitText("Bayar OL-0001")
        rule.onNodeWithText("Uang diterima").performTextInput("60000")
        // 60.000 received less Rp 9.000 change puts the order's total at Rp 51.000.
        waitText("Kembalian Rp 9.000")
        click("✅ BAYAR & SELESAIKAN")
        waitText("🧾 Struk Order Online")
        waitText("Bayar (Tunai)", substring = true)
        waitText("  2 x Rp 18.000", substring = true)
        click("SELESAI")
        syncIdle()
        click("🔄 SINKRONKAN")
        // Polls for up to 20 s real time. Each pass advances the main looper by 200 ms so the
        // app's queued sync work can run, then sleeps so the server can answer. The assert below
        // reports the status if the deadline passes first.
        val end = System.currentTimeMillis() + 20_000
        while (order("OL-0001")["status"]!!.jsonPrimitive.content != "completed" && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(100)
        }
        assertEquals("completed", order("OL-0001")["status"]!!.jsonPrimitive.content)
        // These are the server's stock values once the completed order has been applied to
        // products 101 and 103.
        assertEquals(48, stock(101))
        assertEquals(19, stock(103))
    }

    @Test
    fun shortCashAndUnknownCouponAreRefused() {
        openOrder("OL-0002")
        click("💳 BAYAR & SELESAI")
        click("💵 Tunai")
        click("PAKAI")
        waitText("Kode kupon tidak boleh kosong.")
        rule.onNodeWithText("Kode kupon").performTextInput("SALAH")
        click("PAKAI")
        waitText("Kupon tidak ditemukan atau tidak aktif.")
        rule.onNodeWithText("Uang diterima").performTextInput("50000")
        click("✅ BAYAR & SELESAIKAN")
        waitText("Uang diterima kurang (butuh Rp 99.000)")
        assertEquals("confirmed", order("OL-0002")["status"]!!.jsonPrimitive.content)
    }
}
