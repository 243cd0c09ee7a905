package com.pelleria.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pelleria.app.ui.MainViewModel

/** Saat panel bayar ditutup tanpa konfirmasi, bukti pembayaran yang sudah dipilih
 *  dibuang lewat [MainViewModel.discardPoProof]. */
internal class PoPayPanelOnDispose(
    private val vm: MainViewModel,
    private val confirmedState: MutableState<Boolean>,
    private val proofNowState: State<String>,
) : DisposableEffectResult {
    /**
     * This reads proofNowState when dispose runs, so it drops the latest chosen proof. A confirmed
     * payment keeps it.
     */
    override fun dispose() {
        if (!confirmedState.value) vm.discardPoProof(proofNowState.value)
    }
}
