package com.pelleria.app.ui

import com.pelleria.app.domain.CartLine
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.StockBook

// Stok kasir: stok dasar katalog, penyesuaian, dan unit yang ada di keranjang.
internal object CashierStockBook : Function3<Catalog?, Map<String, Int>, List<CartLine>, StockBook> {
    /**
     * A null catalog counts as empty base stock; cart units are subtracted so stock reflects items
     * already in the cart.
     */
    override fun invoke(catalog: Catalog?, adj: Map<String, Int>, cart: List<CartLine>): StockBook =
        StockBook(catalog?.baseStock ?: emptyMap(), adj,
            StockBook.cartUnits(cart))
}
