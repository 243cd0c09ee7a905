package com.pelleria.app

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.Shadows.shadowOf

/**
 * A paired printer from Robolectric's Bluetooth shadows: the adapter is on, one bonded device,
 * and the RFCOMM socket ShadowBluetoothDevice hands out, whose written bytes the test reads.
 */
class BtPrinter {
    val app: Application = ApplicationProvider.getApplicationContext()
    val device: BluetoothDevice
    private val got = ByteArrayOutputStream()

    init {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        adapter.enable()
        // The adapter's own instance for the address: the one the app gets back from getRemoteDevice.
        device = adapter.getRemoteDevice(ADDRESS)
        shadowOf(device).setName(NAME)
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    /** The one socket ShadowBluetoothDevice gives every RFCOMM request. */
    val socket: BluetoothSocket get() = device.createRfcommSocketToServiceRecord(SPP)

    /** Reads what has reached the printer so far (the pipe holds 1 KB: the app waits on a full one). */
    fun bytes(): ByteArray {
        val sink = shadowOf(socket).outputStreamSink
        while (sink.available() > 0) got.write(sink.read())
        return got.toByteArray()
    }

    /** Waits until the printer has received a whole job (ending in GS V) that holds [text]. */
    fun awaitJob(test: AppTest, text: String): String {
        test.rule.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val s = String(bytes(), Charsets.US_ASCII)
            s.contains(text) && s.substringAfter(text).contains(CUT)
        }
        return String(bytes(), Charsets.US_ASCII)
    }

    companion object {
        const val ADDRESS = "00:11:22:33:AA:BB"
        const val NAME = "RPP02N"
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        const val INIT = "\u001B@"
        const val CUT = "\u001DV\u0000"
    }
}

class PrinterTest : AppTest() {
    private fun openPrinterSheet() {
        // The open-kas prompt that comes up over the closed store is put away first.
        waitText("🔓 Buka kas", timeoutMs = 30_000)
        rule.onNodeWithContentDescription("Tutup").performClick()
        click("⋮")
        waitText("Menu")
        click("Printer")
        waitText("🖨 Printer")
    }

    @Test
    fun choosesABondedPrinterKeepsItConnectedTestPrintsAndReconnects() {
        val printer = BtPrinter()
        login()
        openPrinterSheet()
        waitText("Belum ada printer dipilih")
        click(BtPrinter.NAME)
        waitText("✓ Dipilih")
        assertEquals(BtPrinter.ADDRESS, Graph.session.state.value.printerAddress)
        // "Tetap tersambung" is on by default: the keeper loop connects by itself.
        waitText("✓ Tersambung ke ${BtPrinter.NAME}")
        assertTrue(printer.socket.isConnected)

        click("TES CETAK")
        val job = printer.awaitJob(this, "Tes cetak berhasil")
        assertTrue(job.startsWith(BtPrinter.INIT))
        waitText("Tes cetak terkirim")
        // Kept: the link stays open after printing.
        assertTrue(printer.socket.isConnected)

        // The keep switch off: the link is closed.
        val noText = SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config }
        val switch = rule.onAllNodes(hasClickAction() and noText and hasAnySibling(hasText("Tetap tersambung")))[0]
        switch.performClick()
        waitText("Tidak tersambung")
        assertFalse(Graph.session.state.value.printerKeep)
        assertFalse(printer.socket.isConnected)

        // "Sambung ulang" links it anew (through a fresh RFCOMM socket).
        ShadowBluetoothDevice.reset()
        click("SAMBUNG ULANG")
        waitText("Printer tersambung")
        waitText("✓ Tersambung ke ${BtPrinter.NAME}")
        assertTrue(printer.socket.isConnected)
    }

    @Test
    fun printingWithNoPrinterChosenOrBluetoothOffIsRefused() {
        val printer = BtPrinter()
        login()
        openPrinterSheet()
        waitText(BtPrinter.NAME)
        click("TES CETAK")
        waitText("Pilih printer dulu")
        assertEquals("", Graph.session.state.value.printerAddress)

        // Chosen, but Bluetooth is off.
        click(BtPrinter.NAME)
        waitText("✓ Dipilih")
        printer.app.getSystemService(BluetoothManager::class.java)!!.adapter.disable()
        click("TES CETAK")
        waitText("Bluetooth mati. Nyalakan dulu.")
    }
}
