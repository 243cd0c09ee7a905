package com.pelleria.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelleria.app.data.SessionState
import com.pelleria.app.data.local.CouponEntity
import com.pelleria.app.data.local.PoEntity
import com.pelleria.app.domain.CartLine
import com.pelleria.app.domain.CouponEngine
import com.pelleria.app.domain.CouponResult
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.PoStatus
import com.pelleria.app.ui.KButton
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.PoPayDone
import com.pelleria.app.ui.VSpace
import com.pelleria.app.ui.theme.KC

// This file shows part of the PoSheet.kt top-level functions: the detail screen's
// flag, selection and pickup helpers, and the payment screen with its coupon handling.
// Members declared in other parts of this file and used here:
// private fun poPayCouponId(state: MutableState<Long?>): Long?
// private fun poPayCouponMsg(state: MutableState<String?>): String?
// private fun setPoDetailSelected(state: MutableState<Set<Long>>, set: Set<Long>)
// private fun setPoDetailMessage(state: MutableState<String?>, s: String?)
// private fun poPayEntity(state: State<PoEntity?>): PoEntity?
// private fun poPayItems(state: State<List<PoItemEntity>>): List<PoItemEntity>
// private fun poPayCatalog(state: State<Catalog?>): Catalog?
// private fun setPoPayCouponId(state: MutableState<Long?>, l: Long?)
// private fun setPoPayCouponMsg(state: MutableState<String?>, s: String?)

private fun poDetailFirstFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPoDetailFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun poDetailSecondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPoDetailSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun poDetailSelected(state: MutableState<Set<Long>>): Set<Long> = state.value

private fun poDetailPhoto(state: MutableState<String?>): String? = state.value

private fun poDetailBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setPoDetailBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun poDetailMessage(state: MutableState<String?>): String? = state.value

private fun poDetailThirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPoDetailThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun poDetailDone(state: MutableState<Boolean>): Boolean = state.value

private fun setPoDetailDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Adds the item id to the selection, or removes it when it is already selected.
private fun poDetailToggle(state: MutableState<Set<Long>>, id: Long) {
    setPoDetailSelected(
        state,
        if (poDetailSelected(state).contains(id)) poDetailSelected(state) - id
        else poDetailSelected(state) + id,
    )
}

private fun poDetailDiscardAction(
    model: MainViewModel,
    po: PoEntity,
    function: () -> Unit,
) {
    model.discardPo(po.uuid)
    function()
}

private fun poDetailPickupAction(
    allSelected: Boolean,
    model: MainViewModel,
    po: PoEntity,
    photo: MutableState<String?>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
    done: MutableState<Boolean>,
) {
    val pickupPhoto = poDetailPhoto(photo)
    // Checks run in order: every item must be ticked before the photo is asked for.
    if (!allSelected) {
        setPoDetailMessage(message, "Centang semua barang yang diserahkan dulu.")
    } else if (pickupPhoto == null) {
        setPoDetailMessage(message, "Lampirkan foto bukti pengambilan dulu.")
    } else {
        // Any earlier warning is cleared before submitting.
        setPoDetailMessage(message, null)
        setPoDetailBusy(busy, true)
        model.submitPoPickup(po, pickupPhoto, { ok ->
            setPoDetailBusy(busy, false)
            // Done is set only on success; a failure leaves the screen open with the problem text.
            if (ok) setPoDetailDone(done, true)
        }, { problem -> setPoDetailMessage(message, problem) })
    }
}

@Composable
private fun PoPayView(
    model: MainViewModel,
    state: SessionState,
    uuid: String,
    onBack: () -> Unit,
    onDone: (PoPayDone) -> Unit,
) {
    val poFlow = remember(uuid) { model.po(uuid) }
    val poState = poFlow.collectAsStateWithLifecycle(null)
    val po = poState.value
    // A null PO also covers the moment before the flow first emits, so this message shows briefly
    // while loading as well as for closed or cancelled POs.
    if (po == null || !PoStatus.isOpen(po.status)) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            KText("PO ini sudah selesai atau dibatalkan.", color = KC.text3, size = 13)
            VSpace(10)
            KButton("← Kembali", onClick = onBack, full = true)
        }
        return
    }
    val itemsFlow = remember(uuid) { model.poItems(uuid) }
    val itemsState = itemsFlow.collectAsStateWithLifecycle(emptyList())
    val catalogState = model.catalog.collectAsStateWithLifecycle()
    val cat = poPayCatalog(catalogState)

    val couponId = remember { mutableStateOf<Long?>(null) }
    val couponMsg = remember { mutableStateOf<String?>(null) }

    // Today's date is taken on every recomposition and used for coupon validity checks.
    val today = Fmt.serverDate(System.currentTimeMillis())
    // A PO that already has a discount or coupon id skips coupon validation entirely, so only one
    // coupon ever reduces it.
    val hasCoupon = po.discount > 0.0 || po.couponId > 0L
    val lines = poPayItems(itemsState).map {
        // The "po" prefix keeps these line ids apart from regular cart line ids built from the
        // same item id.
        CartLine("po${it.id}", it.productId, it.variantId, it.name, it.variantName, "", it.price, it.qty)
    }
    // For example, 2 × 15,000 plus 1 × 10,000 gives a subtotal of 40,000 for coupon checks.
    val subtotal = lines.sumOf { it.price * it.qty }

    // The selected coupon is only checked when the PO carries no coupon of its own.
    val picked: Pair<CouponEntity, CouponResult>? = if (cat != null && !hasCoupon) {
        val selectedId = poPayCouponId(couponId)
        if (selectedId != null) {
            val coupon = cat.coupons.firstOrNull { it.id == selectedId }
            if (coupon == null) {
                null
            } else {
                val label = remember(cat) {
                    { x: CouponEntity -> cat.productLabel(x.productId, x.variantId) }
                }
                coupon to CouponEngine.validate(coupon, lines, subtotal, today, label)
            }
        } else {
            null
        }
    } else {
        null
    }
    // A failed validation contributes no discount even though the coupon stays picked for display.
    val discount = picked?.second?.takeIf { it.ok }?.discount ?: 0.0
    // The discount is capped at the remaining bill so the amount to pay never goes below zero,
    // e.g. a 50,000 discount on 30,000 remaining applies 30,000 and leaves 0.
    val apply = minOf(discount, po.remaining)
    // The coupon id reaches the payment only when validation passed; a failed or unchecked coupon
    // pays the full remaining amount.
    val applicable = if (picked != null && picked.second.ok) poPayCouponId(couponId) else null

    val store = state.store
    val title = "Lunasi ${po.poNo}"
    val amount = po.remaining - apply
    // The pay action is rebuilt when the applicable coupon changes, so confirming uses the coupon
    // that is currently valid.
    val onPay = remember(model, po, onDone, applicable, itemsState) {
        poPayConfirm(model, po, onDone, applicable, itemsState)
    }
    PoPayPanel(model, store, title, amount, "✅ Lunasi", onBack, onPay) {
        when {
            hasCoupon -> {
                val codeText = if (po.couponCode.isBlank()) "" else po.couponCode
                val rp = Fmt.rp(po.discount)
                PoNote("PO ini sudah memakai kupon $codeText ($rp), jadi kupon tambahan tidak dipakai.",
                    KC.blueLt, KC.blueDk)
            }
            cat != null -> {
                val msg = poPayCouponMsg(couponMsg)
                // The check action is rebuilt whenever the lines, subtotal or date change, so it
                // validates current totals.
                val onCheck = remember(cat, lines, subtotal, today) {
                    poPayCouponCheck(cat, lines, subtotal, today, couponMsg, couponId)
                }
                // Clearing resets both the chosen coupon and its message together.
                val onClear = remember {
                    { setPoPayCouponId(couponId, null); setPoPayCouponMsg(couponMsg, null) }
                }
                PoCouponCard(cat, picked, msg, onCheck, onClear,
                    "Kupon memotong sisa tagihan PO ini. Dicek di perangkat; kuota dicocokkan saat sinkron.")
            }
        }
    }
}
