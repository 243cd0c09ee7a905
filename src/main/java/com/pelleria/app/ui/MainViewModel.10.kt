package com.pelleria.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.pelleria.app.domain.BundleSel
import com.pelleria.app.domain.CartLine
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.CouponEngine
import com.pelleria.app.domain.PoMath
import com.pelleria.app.domain.selKey
import com.pelleria.app.domain.selectedIn
import com.pelleria.app.domain.stockKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _ui: MutableStateFlow<UiState>
    private val catalog: StateFlow<Catalog?>

    fun bundleConfirm() {
        val cur = _ui.value
        val modal = cur.sheet as? Sheet.Bundle ?: return
        val cat = catalog.value ?: return
        val bundle = cat.productById[modal.productId] ?: return
        val groups = cat.groupsFor(modal.productId, modal.variantId)
        // Validasi: tiap grup harus tepat terpilih sesuai jumlah totalnya.
        for (g in groups) {
            val sum = selectedIn(cur.bundleSel, g)
            if (sum != g.group.totalQty) {
                toast("Lengkapi pilihan di \"${g.group.groupName}\"", true)
                return
            }
        }
        // Components are merged by stock key, so a product picked in several groups is checked
        // against stock once, as its total quantity.
        val parts = linkedMapOf<String, BundleSel>()
        for (g in groups) {
            for (c in g.pool) {
                val n = cur.bundleSel[selKey(g.group.id, c.productId, c.variantId)] ?: 0
                if (n <= 0) continue
                val k = stockKey(c.productId, c.variantId)
                val nm = c.productName + (if (c.variantName.isNotBlank()) " ${c.variantName}" else "")
                val prev = parts[k]
                parts[k] = if (prev == null) BundleSel(c.productId, c.variantId, n, nm)
                else prev.copy(qty = prev.qty + n)
            }
        }
        // Guard stok ulang sebelum masuk keranjang.
        val book = freshStock(cur.cart)
        parts.values.forEach { p ->
            if (book.left(p.pid, p.vid) < p.qty) {
                toast("Stok ${p.name} tidak cukup", true); return
            }
        }
        val variant = modal.variantId?.let { vid -> cat.variantsByProduct[modal.productId]?.find { it.id == vid } }
        val line = CartLine(
            key = "b${System.nanoTime()}",
            productId = bundle.id, variantId = modal.variantId,
            name = bundle.name, variantName = variant?.name ?: "",
            emoji = bundle.emoji ?: "🎁", price = variant?.price ?: bundle.price,
            qty = 1, bundle = parts.values.toList(),
        )
        _ui.update { it.copy(sheet = Sheet.None, cart = it.cart + line, bundleSel = emptyMap()) }
        // Subtotal berubah; kupon diproduk tertentu ikut dihitung ulang bila ada.
        revalidateCoupon()
        toast("${bundle.name} ditambahkan")
    }

    /** Scan barcode: cocokkan exact ke produk/variant, lalu fallback ke pencarian. */
    fun onBarcode(code: String) {
        val cat = catalog.value ?: return
        val b = code.trim()
        if (b.isEmpty()) return
        val book = freshStock(_ui.value.cart)
        // Produk single (tanpa varian): scan langsung masuk keranjang, qty 1.
        cat.products.firstOrNull { it.barcode == b && !it.hasVariants && !it.isBundle }?.let { p ->
            if (book.left(p.id, null) > 0) addLine(p.id, null, 1)
            else toast("Stok ${p.name} habis", true)
            return
        }
        // Barcode varian: langsung masuk keranjang, qty 1.
        for ((pid, vlist) in cat.variantsByProduct) {
            val v = vlist.firstOrNull { it.barcode == b } ?: continue
            val p = cat.productById[pid] ?: continue
            // Variant barcodes that belong to bundles are ignored here, and the search falls
            // through to the next product.
            if (p.isBundle) continue
            if (book.left(pid, v.id) > 0) addLine(pid, v.id, 1)
            else toast("Stok ${p.name} - ${v.name} habis", true)
            return
        }
        // Tidak ada exact match → pakai sebagai query pencarian.
        _ui.update { it.copy(q = b) }
        toast("Barcode tidak cocok persis. Menampilkan hasil pencarian.")
    }

    // ── Navigasi langkah kasir ──
    fun goStep(n: Int) { val cur = _ui.value
        // Steps past 1 need a non-empty cart.
        if (n > 1 && cur.cart.isEmpty()) return
        if (n == 3) {
            // Masuk ke pembayaran: reset metode (default cash), uang diterima, kode unik dan bukti bayar.
            discardProofFile(cur.proofPath)
            _ui.update { it.copy(step = n, payMethod = "cash", cashText = "", uniqueOn = false, proofPath = null) }
        } else {
            _ui.update { it.copy(step = n) }
        }
    }

    // ── Keranjang ──
    /** Bisa tambah satu lagi tanpa melebihi stok (bundle: tiap komponen). */
    fun canMore(l: CartLine): Boolean { val book = freshStock(_ui.value.cart)
        val parts = l.bundle
        // Adding one more bundle takes each part's per-bundle qty again, so every part needs at
        // least that much stock left.
        return if (parts != null) parts.all { book.left(it.pid, it.vid) >= it.qty }
        else book.left(l.productId, l.variantId) > 0
    }
    fun changeQty(index: Int, delta: Int) {
        val cur = _ui.value
        val line = cur.cart.getOrNull(index) ?: return
        // Only increases are checked against stock.
        if (delta > 0 && !canMore(line)) { toast("Stok tidak cukup", true); return }
        _ui.update { s ->
            val cart = s.cart.toMutableList()
            // A quantity of zero or less removes the line. An emptied cart sends the cashier back
            // to step 1.
            val q = line.qty + delta
            if (q <= 0) cart.removeAt(index) else cart[index] = line.copy(qty = q)
            s.copy(cart = cart, step = if (cart.isEmpty()) 1 else s.step)
        }
        revalidateCoupon()
    }

    fun applyCoupon(raw: String) {
        // Codes are compared after trimming and uppercasing.
        val code = raw.trim().uppercase()
        val cat = catalog.value ?: return
        if (code.isEmpty()) { _ui.update { it.copy(couponErr = "Kode kupon tidak boleh kosong.") }; return }
        val cp = cat.coupons.firstOrNull { it.code == code }
        if (cp == null) { _ui.update { it.copy(couponErr = "Kupon tidak ditemukan atau tidak aktif.") }; return }
        val cur = _ui.value
        val subtotal = totals(cur).subtotal
        val r = CouponEngine.validate(
            cp,
            cur.cart,
            subtotal,
            today(),
            { cat.productLabel(it.productId, it.variantId) },
        )
        _ui.update { if (r.ok) it.copy(coupon = AppliedCoupon(cp.id, cp.code, r.info, r.discount), couponErr = null)
                     else it.copy(couponErr = r.message) }
    }
    fun setCustomer(name: String, phone: String) {
        // The name is trimmed and capped at 100 characters.
        _ui.update { it.copy(custName = name.trim().take(100), custPhone = PoMath.normPhone(phone)) }
    }

    fun clearCustomer() {
        _ui.update { it.copy(custName = "", custPhone = "") }
    }

    fun removeCoupon() { _ui.update { it.copy(coupon = null, couponErr = null) } }
    fun toggleCouponList() { _ui.update { it.copy(showCoupons = !it.showCoupons) } }

    /** Hitung ulang diskon kupon aktif terhadap keranjang baru (id dan kode kupon tetap). */
    private fun revalidateCoupon() {
        val cur = _ui.value
        val applied = cur.coupon ?: return
        val cat = catalog.value
        val cp = cat?.coupons?.firstOrNull { it.id == applied.id }
        // The coupon is dropped when the catalog is gone, the coupon is no longer listed, or the
        // cart is empty.
        if (cat == null || cp == null || cur.cart.isEmpty()) { _ui.update { it.copy(coupon = null) }; return }
        val subtotal = totals(cur).subtotal
        val r = CouponEngine.validate(
            cp,
            cur.cart,
            subtotal,
            today(),
            { cat.productLabel(it.productId, it.variantId) },
        )
        // On failure the coupon is removed and its reason is shown.
        _ui.update { if (r.ok) it.copy(coupon = applied.copy(info = r.info, discount = r.discount), couponErr = null)
                     else it.copy(coupon = null, couponErr = r.message) }
    }

    // ── Pembayaran ──
    fun setMethod(m: String) {
        // Changing method drops any proof file and turns the unique code off.
        discardProofFile(_ui.value.proofPath)
        _ui.update { it.copy(payMethod = m, uniqueOn = false, proofPath = null) }
    }
    fun setPaidText(v: String) {
        // Keeps at most 12 digits, for example "Rp 50.000" becomes "50000".
        val digits = v.filter { it.isDigit() }.take(12)
        _ui.update { it.copy(cashText = digits) }
    }
    fun quickPay(amount: Double) {
        // toLong truncates any fraction, for example 50000.9 becomes "50000".
        _ui.update { it.copy(cashText = amount.toLong().toString()) }
    }
    fun toggleUnique() {
        // A random code from 10 to 99 is drawn only when switching on with no value yet. Later
        // toggles keep the same number.
        _ui.update { it.copy(uniqueOn = !it.uniqueOn, uniqueVal = if (!it.uniqueOn && it.uniqueVal == 0) (10..99).random() else it.uniqueVal) }
    }
}
