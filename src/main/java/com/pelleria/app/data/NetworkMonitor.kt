package com.pelleria.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Status koneksi perangkat: [online] mengikuti jaringan default dari ConnectivityManager.
 * Nilai awal dibaca dari kemampuan jaringan aktif; perubahan datang lewat NetworkCallback.
 */
class NetworkMonitor(ctx: Context) {
    private val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val _online = MutableStateFlow(hasInternet(cm.getNetworkCapabilities(cm.activeNetwork)))
    val online: StateFlow<Boolean> = _online.asStateFlow()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            _online.value = true
        }

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            _online.value = hasInternet(caps)
        }

        override fun onLost(network: Network) {
            _online.value = false
        }
    }

    init {
        cm.registerDefaultNetworkCallback(callback)
    }

    /** Berhenti memantau (Graph membuat monitor baru setiap kali diinisialisasi ulang). */
    fun close() {
        cm.unregisterNetworkCallback(callback)
    }

    private fun hasInternet(caps: NetworkCapabilities?): Boolean =
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}
