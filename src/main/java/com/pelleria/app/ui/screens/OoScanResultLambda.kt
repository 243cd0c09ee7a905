/*
 * Wraps order barcode scan handling as a function value. Each scan result is passed to
 * onOrderScanResult together with the stored callback, view model, order list state, filter and
 * query, and that call's result is returned unchanged.
 */
package com.pelleria.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.journeyapps.barcodescanner.ScanIntentResult
import com.pelleria.app.data.OoListItem
import com.pelleria.app.ui.MainViewModel

class OoScanResultLambda(
    val callback: (Long) -> Unit,
    val model: MainViewModel,
    val state: State<List<OoListItem>>,
    val filter: MutableState<String>,
    val query: MutableState<String>,
) : (ScanIntentResult) -> Any? {

    override fun invoke(result: ScanIntentResult): Any? {
        return onOrderScanResult(callback, model, state, filter, query, result)
    }
}
