package com.pelleria.app.ui.screens

import androidx.compose.runtime.State

import com.pelleria.app.data.local.OoEntity
import com.pelleria.app.ui.MainViewModel

class OoItemInputLambda(
    val model: MainViewModel,
    val order: OoEntity,
    val callback: Function1<*, *>,
    val value: Long?,
    val state: State<*>,
) : (String, Double, Int, String) -> Any? {

    /**
     * Forwards the four input values, with the captured model, order, callback, value and state,
     * to onOrderItemInput.
     */
    override fun invoke(label: String, amount: Double, count: Int, note: String): Any? {
        return onOrderItemInput(model, order, callback, value, state, label, amount, count, note)
    }
}
