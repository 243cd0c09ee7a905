package com.pelleria.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.journeyapps.barcodescanner.ScanIntentResult
import com.pelleria.app.ui.MainViewModel

class OoScanResultLambda(
    val callback: Function1<*, *>,
    val model: MainViewModel,
    val state: State<*>,
    val mutableState1: MutableState<*>,
    val mutableState2: MutableState<*>,
) : (ScanIntentResult) -> Any? {

    /**
     * Hands the scan result, with the captured callback, model and three states, to
     * onOrderScanResult and returns its value.
     */
    override fun invoke(result: ScanIntentResult): Any? {
        return onOrderScanResult(callback, model, state, mutableState1, mutableState2, result)
    }
}
