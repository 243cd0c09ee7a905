/*
 * Holds the values and callbacks of this flow's screen and renders them through
 * poNewFlowContentBody when invoked from composition. Most field values come paired with their
 * change callbacks, such as name with onName and phone with onPhone. The body therefore shows
 * state it does not own and reports edits back up. The constructor arguments are read-only, so new
 * state needs a new instance.
 */
package com.pelleria.app.ui.screens

import androidx.compose.runtime.Composable
import com.pelleria.app.data.local.CouponEntity
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.CouponResult
import com.pelleria.app.domain.PoLine
import com.pelleria.app.ui.MainViewModel

class PoNewFlowContentLambda(
    private val model: MainViewModel,
    private val list: List<PoLine>,
    private val name: String,
    private val onName: (String) -> Unit,
    private val phone: String,
    private val onPhone: (String) -> Unit,
    private val pickupText: String,
    private val onPickupText: (String) -> Unit,
    private val notes: String,
    private val onNotes: (String) -> Unit,
    private val dpText: String,
    private val onDpText: (String) -> Unit,
    private val couponMsg: String,
    private val catalog: Catalog,
    private val picked: Pair<CouponEntity, CouponResult>?,
    private val total: Double,
    private val error: String,
    private val onCheckCoupon: (String) -> Unit,
    private val onBack: () -> Unit,
    private val onNext: () -> Unit,
    private val onClearCoupon: () -> Unit,
    private val onCancel: () -> Unit,
) {

    @Composable
    fun invoke() {
        // Passes the captured arguments on in their declared order.
        poNewFlowContentBody(
            model, list, name, onName, phone, onPhone, pickupText, onPickupText,
            notes, onNotes, dpText, onDpText, couponMsg, catalog, picked, total,
            error, onCheckCoupon, onBack, onNext, onClearCoupon, onCancel,
        )
    }
}
