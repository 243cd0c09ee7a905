package com.pelleria.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelleria.app.data.local.PoEntity
import com.pelleria.app.data.local.PoItemEntity
import com.pelleria.app.domain.CartLine
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.CouponEngine
import com.pelleria.app.domain.PoMath
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.theme.KC

private fun applyCode(catalog: Catalog?, cart: List<CartLine>, total: Double, now: String,
                      codeError: MutableState<String?>, couponId: MutableState<Long?>, code: String) {
    // Trimmed and uppercased first, so " abc " finds a coupon whose code is stored as "ABC". A
    // code stored with lowercase letters never matches.
    val c = code.trim().uppercase()
    // The catalog check runs before the blank check, so the not-ready message wins even for empty
    // input.
    if (catalog == null) { codeError.value = "Katalog belum siap, coba lagi."; return }
    if (c.isEmpty()) { codeError.value = "Kode kupon tidak boleh kosong."; return }
    val coupon = catalog.coupons.firstOrNull { it.code == c }
    if (coupon == null) { codeError.value = "Kupon tidak ditemukan atau tidak aktif."; return }
    val r = CouponEngine.validate(coupon, cart, total, now) { x -> catalog.productLabel(x.productId, x.variantId) }
    // When validation fails, couponId is left unchanged, so any coupon applied earlier stays
    // applied.
    if (r.ok) { couponId.value = coupon.id; codeError.value = null }
    else codeError.value = r.message
}

/** Struk PO pasca-bayar; baris struk dari model.poReceiptLines. */
@Composable
private fun PoStrukView(model: MainViewModel, poId: String, onClose: () -> Unit) {
    // Keyed on poId so recomposition reuses the same flow instead of restarting collection.
    val poFlow = remember(poId) { model.po(poId) }
    val itemsFlow = remember(poId) { model.poItems(poId) }
    val po by poFlow.collectAsStateWithLifecycle(initialValue = null)
    val items by itemsFlow.collectAsStateWithLifecycle(initialValue = emptyList())
    // Copied to a local so the null check smart-casts the delegated state.
    val p = po
    // Also shown until the first emission, because the initial value is null.
    if (p == null) {
        Column(Modifier.padding(16.dp)) { KText("PO tidak ditemukan.", size = 13, color = KC.text3) }
        return
    }
    StrukBox(model, "\ud83e\uddfe Struk PO", model.poReceiptLines(p, items), onClose,
        PoMath.qrCode(p.invoiceNo))
}

/** Meneruskan pembayaran PO ke model.submitPoPay beserta item PO saat ini. */
private fun submitPayment(model: MainViewModel, po: PoEntity, onDone: (String) -> Unit, pmId: Long?,
                          items: State<List<PoItemEntity>>, method: String, paid: Double, change: Int,
                          cashier: String): String =
    model.submitPoPay(po, method, paid, change, cashier, onDone, pmId, items.value)
