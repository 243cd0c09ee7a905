package com.pelleria.app.ui

import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.StockBook

// Stok sistem: stok dasar katalog dan penyesuaian, tanpa unit keranjang.
internal object SystemStockBook : Function2<Catalog?, Map<String, Int>, StockBook> {
    /**
     * A null catalog gives empty base stock; the third map is always empty.
     */
    override fun invoke(catalog: Catalog?, adj: Map<String, Int>): StockBook =
        StockBook(catalog?.baseStock ?: emptyMap(), adj, emptyMap())
}
