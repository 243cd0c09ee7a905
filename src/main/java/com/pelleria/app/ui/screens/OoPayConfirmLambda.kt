package com.pelleria.app.ui.screens

import androidx.compose.runtime.State

import com.pelleria.app.data.local.OoEntity
import com.pelleria.app.data.local.OoItemEntity
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.OoPayDone

class OoPayConfirmLambda(
    val model: MainViewModel,
    val order: OoEntity,
    val onDone: (OoPayDone) -> Unit,
    val couponId: Long?,
    val items: State<List<OoItemEntity>>,
) : (String, Double, Int, String) -> String? {

    /**
     * Forwards the four payment values, with the captured model, order, onDone, couponId and items,
     * to ooPayConfirm.
     */
    override fun invoke(method: String, paid: Double, uniqueCode: Int, proofPath: String): String? {
        return ooPayConfirm(model, order, onDone, couponId, items, method, paid, uniqueCode, proofPath)
    }
}
