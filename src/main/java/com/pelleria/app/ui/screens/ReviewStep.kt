/*
 * Renders the cart-review step of checkout. A scrollable column holds four cards: cart lines with
 * quantity steppers, a coupon panel, an optional customer panel and a totals summary. Below it
 * sits a fixed bar that moves between steps. What is shown comes from UiState, Catalog and
 * StockBook, and every user action goes to a MainViewModel method. The only state kept here is the
 * remembered text-field drafts and the canMore list. The totals are computed once per composition
 * and feed both the summary card and the exact-cash button.
 */
package com.pelleria.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelleria.app.data.local.CouponEntity
import com.pelleria.app.domain.CartLine
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.StockBook
import com.pelleria.app.ui.HLine
import com.pelleria.app.ui.HSpace
import com.pelleria.app.ui.KButton
import com.pelleria.app.ui.KCard
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.KTextField
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.Stepper
import com.pelleria.app.ui.UiState
import com.pelleria.app.ui.VSpace
import com.pelleria.app.ui.theme.KC
import com.pelleria.app.ui.totals

/**
 * Langkah 2: tinjau keranjang (ubah jumlah), kupon, pelanggan dan total, lalu lanjut ke pembayaran.
 */
@Composable
fun ReviewStep(model: MainViewModel, ui: UiState, cat: Catalog, stock: StockBook) {
    // Computing the totals once means the amount passed to quickPay is the same total the summary
    // card shows.
    val t = ui.totals()
    // Recomputed whenever the cart or the stock book changes, so a + button follows the stock left.
    val canMore = remember(ui.cart, stock) { ui.cart.map { model.canMore(it) } }

    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the scroll area whatever height the bottom bar leaves, so the bar stays
        // pinned while the cards scroll.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keranjang
            KCard(Modifier.fillMaxWidth()) {
                // The count adds up quantities, not lines. Two lines with qty 2 and 3 read "5
                // item".
                KText("Keranjang (${ui.cart.sumOf { it.qty }} item)", weight = FontWeight.Bold, size = 13)
                VSpace(6)
                // The index i is what changeQty uses to find the line. HLine is drawn before every
                // row except the first.
                ui.cart.forEachIndexed { i, line ->
                    if (i > 0) HLine()
                    // If canMore has no entry for this index, getOrElse falls back to false, which
                    // disables the plus button.
                    CartRow(line, canMore.getOrElse(i) { false },
                        onMinus = { model.changeQty(i, -1) }, onPlus = { model.changeQty(i, 1) })
                }
            }

            // Kupon
            KCard(Modifier.fillMaxWidth()) {
                CouponPanel(model, ui, cat)
            }

            // Pelanggan
            KCard(Modifier.fillMaxWidth()) {
                CustomerPanel(model, ui)
            }

            // Ringkasan
            KCard(Modifier.fillMaxWidth()) {
                SumRow("Subtotal", Fmt.rp(t.subtotal))
                // The discount and unique-code rows appear only when their amount is above zero.
                // The unique code is shown as a plain number, not through Fmt.rp.
                if (t.couponDiscount > 0) SumRow("Diskon kupon", "− " + Fmt.rp(t.couponDiscount), KC.primaryDk)
                if (t.unique > 0) SumRow("Kode unik", "+ ${t.unique}")
                VSpace(4)
                HLine()
                VSpace(6)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    KText("Total", size = 14, weight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                    // maxLines = 1 keeps a large total from wrapping under the bigger font.
                    KText(Fmt.rp(t.total), size = 20, weight = FontWeight.ExtraBold, color = KC.accent, mono = true, maxLines = 1)
                }
            }
        }

        // Sticky bawah: Kembali + Uang pas + Lanjut bayar
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 14.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            KButton("‹ Produk", { model.goStep(1) }, outlined = true, padH = 12)
            // Tunai uang pas: masuk ke pembayaran lalu isi uang diterima sebesar total.
            KButton("Uang pas", { model.goStep(3); model.quickPay(t.total) }, color = KC.primary, padH = 12)
            // The button is styled as primary only while the cart has at least one line.
            KButton("Bayar ›", { model.goStep(3) }, modifier = Modifier.weight(1f), primary = ui.cart.isNotEmpty())
        }
    }
}

/** One cart line: name, bundle contents, unit price and line total, with a quantity stepper. */
@Composable
private fun CartRow(line: CartLine, canMore: Boolean, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(36.dp).clip(RoundedCornerShape(9.dp)).background(KC.bg), contentAlignment = Alignment.Center) {
            KText(line.emoji, size = 18)
        }
        HSpace(10)
        Column(Modifier.weight(1f)) {
            // The variant is appended only when it is not blank, giving for example "Tea · Large".
            KText(line.name + if (line.variantName.isNotBlank()) " · ${line.variantName}" else "",
                size = 13, weight = FontWeight.Bold, maxLines = 2)
            // bundle is nullable. When present, each part is listed as quantity and name, for
            // example "2× Cup, 1× Lid".
            line.bundle?.let { parts ->
                KText(parts.joinToString(", ") { "${it.qty}× ${it.name}" }, size = 11, color = KC.text3, maxLines = 3)
            }
            KText("${Fmt.rp(line.price)} × ${line.qty}", size = 11, color = KC.text2, mono = true)
            // The line total is unit price times quantity. For example, 15000 × 3 passes 45000 to
            // Fmt.rp.
            KText(Fmt.rp(line.price * line.qty), size = 13, weight = FontWeight.ExtraBold, color = KC.accent, mono = true)
        }
        HSpace(8)
        // The minus button on a quantity of 1 removes the line.
        Stepper(line.qty, onMinus, onPlus, plusEnabled = canMore)
    }
}

@Composable
private fun CouponPanel(model: MainViewModel, ui: UiState, cat: Catalog) {
    // The typed code lives only in this remembered draft, not in UiState. applyCoupon receives the
    // raw text as typed.
    var code by remember { mutableStateOf("") }
    KText("🏷 Kupon", weight = FontWeight.Bold, size = 13)
    VSpace(8)
    val applied = ui.coupon
    // While a coupon is applied, the input row is replaced by its summary and a remove link. The
    // input returns once ui.coupon is null again.
    if (applied != null) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(KC.successLt).padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                KText(applied.code, size = 13, weight = FontWeight.ExtraBold, color = KC.primaryDk, mono = true)
                if (applied.info.isNotBlank()) KText(applied.info, size = 11, color = KC.primaryDk)
                KText("Hemat " + Fmt.rp(applied.discount), size = 12, weight = FontWeight.Bold, color = KC.primaryDk)
            }
            Box(Modifier.clickable { model.removeCoupon() }.padding(4.dp)) {
                KText("Hapus", size = 12, weight = FontWeight.Bold, color = KC.danger)
            }
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The keyboard Done action and the Pakai button both call applyCoupon with the same
            // draft text.
            KTextField(code, { code = it }, Modifier.weight(1f), placeholder = "Kode kupon", size = 14, bg = KC.bg, padV = 10,
                imeAction = ImeAction.Done, onImeAction = { model.applyCoupon(code) }, mono = true)
            KButton("Pakai", { model.applyCoupon(code) }, padV = 11, padH = 14)
        }
    }
    // couponMsg is shown in the danger color below whichever branch is active, so it can appear
    // even when a coupon is applied.
    ui.couponMsg?.let { msg ->
        VSpace(6)
        KText(msg, size = 12, color = KC.danger)
    }
    // Daftar kupon toko; ketuk salah satu untuk memakainya.
    CouponList(cat.coupons, ui.showCoupons, model::toggleCouponList, ui.coupon?.id, model::applyCoupon)
}

/** Daftar kupon toko di balik tombol tampil/sembunyi; ketukan pada satu kupon memberi kodenya ke [onPick]. */
@Composable
internal fun CouponList(coupons: List<CouponEntity>, shown: Boolean, onToggle: () -> Unit, appliedId: Long?, onPick: (String) -> Unit) {
    // With no coupons, nothing is drawn, not even the toggle.
    if (coupons.isEmpty()) return
    VSpace(8)
    Box(Modifier.clickable(onClick = onToggle).padding(vertical = 4.dp)) {
        // The collapsed label includes the count. With three coupons it reads "Lihat kupon
        // tersedia (3) ▾".
        KText(if (shown) "Sembunyikan daftar kupon ▴" else "Lihat kupon tersedia (${coupons.size}) ▾",
            size = 12, weight = FontWeight.Bold, color = KC.blue)
    }
    if (shown) {
        coupons.forEach { c ->
            val on = appliedId == c.id
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp).clip(RoundedCornerShape(10.dp))
                    .background(if (on) KC.successLt else KC.bg)
                    .clickable { onPick(c.code) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    KText(c.code, size = 12, weight = FontWeight.ExtraBold, mono = true)
                    KText(c.name, size = 11, color = KC.text2, maxLines = 2)
                    // The minimum-purchase line appears only when minPurchase is above zero.
                    if (c.minPurchase > 0) KText("Min. belanja ${Fmt.rp(c.minPurchase)}", size = 10, color = KC.text3)
                }
                KText(if (on) "✓ Dipakai" else "Pakai", size = 11, weight = FontWeight.Bold, color = if (on) KC.primaryDk else KC.blue)
            }
        }
    }
}

@Composable
private fun CustomerPanel(model: MainViewModel, ui: UiState) {
    KText("👤 Pelanggan (opsional)", weight = FontWeight.Bold, size = 13)
    VSpace(8)
    // The saved summary shows if either the name or the phone is non-blank. clearCustomer brings
    // back the entry form.
    if (ui.custName.isNotBlank() || ui.custPhone.isNotBlank()) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(KC.bg).padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                if (ui.custName.isNotBlank()) KText(ui.custName, size = 13, weight = FontWeight.Bold)
                if (ui.custPhone.isNotBlank()) KText(ui.custPhone, size = 12, color = KC.text2, mono = true)
            }
            Box(Modifier.clickable { model.clearCustomer() }.padding(4.dp)) {
                KText("Hapus", size = 12, weight = FontWeight.Bold, color = KC.danger)
            }
        }
    } else {
        // These drafts are remembered inside the else branch, so Compose drops them when the
        // summary replaces the form. After a clear, the form starts empty.
        var name by remember { mutableStateOf("") }
        var phone by remember { mutableStateOf("") }
        KTextField(name, { name = it }, Modifier.fillMaxWidth(), placeholder = "Nama pelanggan", size = 14, bg = KC.bg, padV = 10,
            imeAction = ImeAction.Next)
        VSpace(6)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            KTextField(phone, { phone = it }, Modifier.weight(1f), placeholder = "No. HP", size = 14, bg = KC.bg, padV = 10,
                keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done)
            // Simpan stays clickable with both fields empty. Only its primary styling depends on
            // input, and setCustomer receives the values as typed.
            KButton("Simpan", { model.setCustomer(name, phone) }, padV = 11, padH = 14,
                primary = name.isNotBlank() || phone.isNotBlank())
        }
    }
}

@Composable
private fun SumRow(label: String, value: String, color: Color = KC.text2) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        KText(label, size = 13, color = color, modifier = Modifier.weight(1f))
        KText(value, size = 13, weight = FontWeight.SemiBold, color = color, mono = true)
    }
}
