/*
 * Keeps one Bluetooth RFCOMM socket to a thermal printer and publishes its status as a StateFlow.
 * The socket is opened, reused, pinged and closed on request. Socket work runs on Dispatchers.IO
 * under a single Mutex, and closeLocked and connectBlocking are only called here while that lock
 * is held. connectResult and print first check the adapter, the permission and the power state.
 * They reconnect only when the current socket is missing, not connected, or tied to another
 * address, and print retries once after an IOException. A receiver registered in init reacts to
 * Bluetooth power and ACL link events by closing the socket and then calling poke on the keeper.
 */
package com.pelleria.app.print

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PrinterManager(
    private val ctx: Context,
    private val scope: CoroutineScope,
    configProvider: () -> PrinterConfig,
) : PrinterLinkOps {

    /**
     * This is null when the Bluetooth system service is absent; precheck, bonded and
     * connectBlocking all treat null as a device without Bluetooth.
     */
    private val adapter: BluetoothAdapter? =
        (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * This lock serializes connect, print, keepAlive, disconnect and the receiver's close, so
     * writes and closes on the socket do not interleave.
     */
    private val mutex = Mutex()
    /**
     * These fields are volatile because isConnected, markIdle and the receiver read them without
     * taking the mutex. socketAddress is reset to an empty string whenever socket is cleared.
     */
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var socketAddress: String = ""

    private val _state = MutableStateFlow<PrinterState>(PrinterState.Idle)
    val state: StateFlow<PrinterState> = _state.asStateFlow()

    val keeper = PrinterKeeper(this, configProvider)

    /** Keep-alive loop akan mengecek ulang saat ada event ini (soft reconnect). */
    fun poke() = keeper.poke()

    /** Receiver: nyalain ulang saat BT/printer pair nyala, turun saat mati. */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            when (i.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // Int.MIN_VALUE is the default, so a missing extra can never match STATE_OFF.
                    val st = i.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
                    if (st == BluetoothAdapter.STATE_OFF) {
                        // This work is launched because disconnect suspends and onReceive cannot.
                        // poke runs only after the socket has been closed.
                        scope.launch { disconnect(); poke() }
                    }
                }
                // This branch makes no address check, so a link coming up with any device calls
                // poke.
                BluetoothDevice.ACTION_ACL_CONNECTED -> poke()
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    // Hanya putuskan kalau memang printer kita yang disconnect.
                    val addr = deviceAddress(i)
                    // The socket is closed only when a socket exists and its address equals the
                    // one in the intent. A null address from deviceAddress therefore never
                    // matches, and the state becomes Failed("Terputus").
                    if (addr == socketAddress && socket != null) {
                        scope.launch { mutex.withLock { closeLocked("Terputus") }; poke() }
                    }
                }
            }
        }
    }

    /**
     * If registration throws, the manager still works, but none of the event-driven closes or
     * pokes happen.
     */
    init {
        try {
            val f = IntentFilter().apply {
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            }
            ContextCompat.registerReceiver(
                ctx, receiver, f, ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } catch (_: Exception) { /* aman walau receiver gagal register */ }
    }

    /**
     * API 33 and later use the typed getParcelableExtra. Any exception, or a missing device, gives
     * null.
     */
    private fun deviceAddress(i: Intent): String? = try {
        val d: BluetoothDevice? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
            else @Suppress("DEPRECATION") i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        d?.address
    } catch (_: Exception) { null }

    // ---- Android 12+ runtime permission: cek dulu, jangan crash kalau belum di-grant ----
    fun hasPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    fun isBluetoothAvailable(): Boolean = adapter != null
    fun isBluetoothOn(): Boolean = adapter?.isEnabled == true

    /** Daftar printer yang sudah di-pair. Aman walau permission belum diberikan (return kosong). */
    @SuppressLint("MissingPermission")
    fun bonded(): List<PrinterDevice> {
        // This returns an empty list when there is no adapter, no permission, or a
        // SecurityException. A missing name falls back to the address, and sorting ignores case.
        val a = adapter ?: return emptyList()
        if (!hasPermission()) return emptyList()
        return try {
            (a.bondedDevices ?: emptySet())
                .map { PrinterDevice(it.address, it.name ?: it.address) }
                .sortedBy { it.name.lowercase() }
        } catch (_: SecurityException) { emptyList() }
    }

    /**
     * The checks run in order and the first failure's message is returned. Testing adapter for
     * null first also lets the isEnabled line use it without a null check.
     */
    private fun precheck(): String? = when {
        adapter == null -> "Perangkat ini tidak punya Bluetooth"
        !hasPermission() -> "Izin Bluetooth belum diberikan"
        !adapter.isEnabled -> "Bluetooth mati. Nyalakan dulu."
        else -> null
    }

    /** Cek ringan: Bluetooth ada, diizinkan, dan menyala. */
    override fun canConnect(): Boolean = precheck() == null

    /** Sudah ada koneksi ke alamat ini? */
    override fun isConnected(address: String): Boolean =
        socket?.isConnected == true && socketAddress == address

    // ===== PrinterLinkOps =====
    override suspend fun connect(address: String): Boolean = connectResult(address).isSuccess

    /** Tes koneksi dengan Result (pesan error spesifik). */
    suspend fun connectResult(address: String): Result<Unit> = withContext(Dispatchers.IO) {
        // precheck runs before taking the lock, so a missing adapter, permission or power fails at
        // once without waiting for a print in progress.
        precheck()?.let { return@withContext Result.failure(IllegalStateException(it)) }
        mutex.withLock {
            try {
                // A live socket to the same address is reused. Otherwise the old socket is closed
                // (state Idle) and a new connection is made.
                if (socket?.isConnected != true || socketAddress != address) {
                    closeLocked(null)
                    connectBlocking(address)
                }
                Result.success(Unit)
            } catch (e: Exception) {
                // Every exception, including the IOException from openSocket, is turned into a
                // user-facing message by friendly.
                Result.failure(IllegalStateException(friendly(e)))
            }
        }
    }

    /**
     * This writes the ESC @ bytes as a ping. With no socket it returns false and leaves the state
     * as it is, and a failed write closes the socket with Failed("Terputus").
     */
    override suspend fun keepAlive(): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            val s = socket ?: return@withContext false
            try {
                s.outputStream.write(ESC_INIT); s.outputStream.flush(); true
            } catch (_: IOException) { closeLocked("Terputus"); false }
        }
    }

    /**
     * Any non-Idle state is reset to Idle only while no socket is held. This runs outside the
     * mutex.
     */
    override fun markIdle() {
        if (socket == null && _state.value !is PrinterState.Idle) {
            _state.value = PrinterState.Idle
        }
    }

    suspend fun disconnect() = withContext(Dispatchers.IO) { mutex.withLock { closeLocked(null) } }

    suspend fun print(address: String, data: ByteArray, keepOpen: Boolean = true): Result<Unit> =
        withContext(Dispatchers.IO) {
            precheck()?.let { return@withContext Result.failure(IllegalStateException(it)) }
            mutex.withLock {
                // Auto-reconnect + maks 1 retry.
                repeat(2) {
                    try {
                        if (socket?.isConnected != true || socketAddress != address) {
                            closeLocked(null)
                            connectBlocking(address)
                        }
                        val s = checkNotNull(socket)
                        writeChunks(s.outputStream, data)
                        // The 400 ms pause happens while the mutex is held, so other callers wait
                        // until the close is done.
                        if (!keepOpen) { kotlinx.coroutines.delay(400); closeLocked(null) }
                        return@withContext Result.success(Unit)
                    } catch (e: IllegalArgumentException) {
                        return@withContext Result.failure(IllegalStateException("Alamat printer tidak valid. Pilih ulang printer."))
                    } catch (e: SecurityException) {
                        return@withContext Result.failure(IllegalStateException("Izin Bluetooth belum diberikan"))
                    } catch (e: IOException) {
                        closeLocked("Terputus")
                    }
                }
                // This is reached only after both passes ended in an IOException.
                _state.value = PrinterState.Failed("Printer tidak merespons")
                Result.failure(
                    IllegalStateException(
                        "Gagal mencetak: printer tidak merespons. Pastikan printer menyala dan dekat dengan perangkat."
                    )
                )
            }
        }

    /**
     * Data is sent in 512-byte pieces with a 30 ms pause after each one. For example, 1300 bytes
     * go out as 512, 512 and 276, which takes about 90 ms of pauses. Empty data skips the loop and
     * only flushes.
     */
    private suspend fun writeChunks(os: OutputStream, data: ByteArray) {
        val chunk = 512
        var off = 0
        while (off < data.size) {
            val len = minOf(chunk, data.size - off)
            os.write(data, off, len)
            off += len
            kotlinx.coroutines.delay(30) // beri waktu thermal printer proses + jaga alur data
        }
        os.flush()
    }

    @SuppressLint("MissingPermission")
    private fun connectBlocking(address: String) {
        val a = adapter ?: throw IOException("Perangkat ini tidak punya Bluetooth")
        // Connecting is published before the attempt, so observers see it even if the connection
        // later fails.
        _state.value = PrinterState.Connecting
        try {
            // Discovery is cancelled before connecting, and a SecurityException from the cancel is
            // ignored.
            try { a.cancelDiscovery() } catch (_: SecurityException) {}
            // getRemoteDevice throws IllegalArgumentException for a malformed address, and print
            // maps that to the invalid-address message.
            val device = a.getRemoteDevice(address)
            socket = openSocket(device)
            socketAddress = address
            _state.value = PrinterState.Connected(device.name ?: address)
        } catch (e: Exception) {
            socket = null; socketAddress = ""
            _state.value = PrinterState.Failed(friendly(e))
            // IOException, IllegalArgumentException and SecurityException are rethrown as they are
            // so print's catch clauses can classify them. Any other exception is wrapped as an
            // IOException, which print treats as retryable.
            throw if (e is IOException || e is IllegalArgumentException || e is SecurityException)
                e else IOException(e.message, e)
        }
    }

    /** Coba beberapa cara buka socket: secure, insecure, lalu fallback lewat refleksi ke channel 1. */
    @SuppressLint("MissingPermission")
    private fun openSocket(device: BluetoothDevice): BluetoothSocket {
        // Three strategies are tried in order: a secure SPP socket, an insecure SPP socket, and a
        // reflective createRfcommSocket on channel 1.
        val attempts: List<() -> BluetoothSocket> = listOf(
            { device.createRfcommSocketToServiceRecord(SPP_UUID) },
            { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
            {
                val m = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                m.invoke(device, 1) as BluetoothSocket
            },
        )
        var lastErr: Exception? = null
        for (mk in attempts) {
            var s: BluetoothSocket? = null
            try {
                s = mk()
                s.connect() // kalau Ok → langsung return
                return s
            } catch (se: SecurityException) {
                // A SecurityException stops all attempts at once, because the remaining ones need
                // the same permission.
                throw se
            } catch (e: Exception) {
                lastErr = e
                // A socket from a failed attempt is closed before the next strategy is tried.
                try { s?.close() } catch (_: IOException) {}
            }
        }
        // The last attempt's error is kept as both the cause and the message.
        throw IOException(lastErr?.message ?: "Gagal tersambung ke printer", lastErr)
    }

    /**
     * A null reason publishes Idle, and any other reason publishes Failed with that text. Errors
     * while closing are ignored, so the fields are always cleared.
     */
    internal fun closeLocked(failReason: String?) {
        try { socket?.close() } catch (_: IOException) {}
        socket = null; socketAddress = ""
        _state.value = if (failReason == null) PrinterState.Idle else PrinterState.Failed(failReason)
    }

    private fun friendly(e: Exception): String = when (e) {
        is SecurityException -> "Izin Bluetooth belum diberikan"
        is IllegalArgumentException -> "Alamat printer tidak valid. Pilih ulang printer."
        else -> "Gagal tersambung ke printer. Pastikan printer menyala dan dekat dengan perangkat."
    }

    companion object {
        /** UUID SPP (Serial Port Profile). */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        // ESC @ = init/reset thermal printer, juga dipakai sebagai ping keep-alive
        private val ESC_INIT = byteArrayOf(0x1B, 0x40)
    }
}
