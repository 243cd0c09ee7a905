package com.pelleria.app.domain

import com.pelleria.app.data.local.OoItemEntity

/**
 * Helper murni Online Orders: konversi item/metode, nomor & teks WA, filter, dan total bayar.
 */
object OoMath {

    /** Item pesanan → CartLine (key `oo<itemId>`; qty dipakai mengurangi stok). */
    fun itemToCartLine(i: OoItemEntity): CartLine = CartLine(
        key = "oo${i.id}", productId = i.productId, variantId = i.variantId,
        name = i.name, variantName = i.variantName, emoji = "",
        price = i.price, qty = i.qty,
    )

    /** Metode server ("cod", kosong, lainnya) → metode app ("cash" untuk cod/kosong). */
    fun methodToApp(serverMethod: String): String =
        if (serverMethod == "cod" || serverMethod.isBlank()) "cash" else serverMethod

    /** Metode app → metode server ("cash" → "cod"). */
    fun methodToServer(appMethod: String): String = if (appMethod == "cash") "cod" else appMethod

    /** WA number: digit-only, awalan 0 → 62, jika diawali 8 → prefiks 62. */
    fun waNumber(phone: String): String {
        // Keeps digits only, so "+62 812-3" becomes "628123" and takes the 62 branch.
        val p = phone.filter { it.isDigit() }
        return when {
            p.isEmpty() -> ""
            // A local "0812..." becomes "62812...", with the leading 0 replaced.
            p.startsWith("0") -> "62" + p.drop(1)
            p.startsWith("62") -> p
            // Checked after "62", so only a bare "8..." gets the prefix; any other start is
            // returned unchanged.
            p.startsWith("8") -> "62$p"
            else -> p
        }
    }

    /** Teks WA "pesanan siap diambil". */
    fun waReadyText(name: String, orderNo: String): String =
        "Halo ${name.ifBlank { "Kak" }}, pesanan Anda ($orderNo) siap diambil!"

    /** Filter pesanan: cocok jika query kosong, ada di no. pesanan/nama, atau digitnya ada di nomor telepon. */
    fun matches(orderNo: String, name: String, phone: String, query: String): Boolean {
        val q = query.trim().lowercase(); if (q.isEmpty()) return true
        // '+' is kept and letters dropped, so "ab1" searches phones for "1".
        val qd = q.filter { it.isDigit() || it == '+' }
        if (orderNo.lowercase().contains(q)) return true
        if (name.lowercase().contains(q)) return true
        // Phone is searched only when the query has digits or '+'; otherwise an empty needle would
        // match every phone.
        if (qd.isNotEmpty()) { val p = phone.filter { it.isDigit() || it == '+' }; if (p.contains(qd)) return true }
        return false
    }

    /** Dana-masuk = total + kode unik transfer. */
    fun payTotal(orderTotal: Double, method: String, uniqueRaw: Int): Double =
        orderTotal + PoMath.uniqueFor(method, uniqueRaw)
}
