package com.pelleria.app.domain

/** Baris POS → CartLine. */
fun PoLine.toCartLine() = CartLine(key, productId, variantId, name, variantName, emoji, price, qty)
