package com.pelleria.app.ui.screens

import androidx.compose.runtime.State

import com.pelleria.app.data.local.OoEntity
import com.pelleria.app.data.local.OoItemEntity
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.OoPayDone

class OoItemInputLambda(
    val model: MainViewModel,
    val order: OoEntity,
    val callback: (OoPayDone) -> Unit,
    val value: Long?,
    val state: State<List<OoItemEntity>>,
) : (String, Double, Int, String) -> String? {

    /**
     * Forwards the four input values, with the captured model, order, callback, value and state,
     * to onOrderItemInput.
     */
    override fun invoke(label: String, amount: Double, count: Int, note: String): String? {
        return onOrderItemInput(model, order, callback, value, state, label, amount, count, note)
    }
}
