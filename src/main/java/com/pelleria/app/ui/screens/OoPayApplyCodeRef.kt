/*
 * Captures the catalog, cart lines, order, date string and both coupon states, so a callback
 * taking only the entered code can pass all of them on to ooPayApplyCode.
 */
package com.pelleria.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pelleria.app.data.local.OoEntity
import com.pelleria.app.domain.CartLine
import com.pelleria.app.domain.Catalog

internal class OoPayApplyCodeRef(
    private val catalog: Catalog,
    private val cartLines: List<CartLine>,
    private val order: OoEntity,
    private val today: String,
    private val couponMsg: MutableState<String>,
    private val couponId: MutableState<Long?>,
) : (String) -> Unit {
    override fun invoke(code: String) = ooPayApplyCode(
        catalog, cartLines, order, today, couponMsg, couponId, code,
    )
}
