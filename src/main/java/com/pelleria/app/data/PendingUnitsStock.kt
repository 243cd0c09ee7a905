package com.pelleria.app.data

import com.pelleria.app.data.local.OoItemEntity
import com.pelleria.app.data.local.OpnameItemEntity
import com.pelleria.app.data.local.OutboxItemEntity
import com.pelleria.app.data.local.PoItemEntity
import com.pelleria.app.data.local.ReturItemEntity
import com.pelleria.app.domain.OpnameMath
import com.pelleria.app.domain.StockBook
import com.pelleria.app.domain.stockKey

/**
 * Satuan stok menggantung per kunci stok (produk + varian): adjustment opname,
 * outbox (termasuk bundle), item PO dan TO ditambahkan; qty retur dikurangkan.
 * Murni.
 */
internal fun pendingUnitsStock(
    pending: Triple<List<OutboxItemEntity>, List<ReturItemEntity>, List<OpnameItemEntity>>,
    drafPoItems: List<PoItemEntity>,
    draftOoItems: List<OoItemEntity>,
): HashMap<String, Int> {
    val (outbox, retur, opname) = pending
    val units = HashMap<String, Int>()
    // Opname adjustments come from expected versus counted; summing makes order among these lists
    // irrelevant.
    opname.forEach { OpnameMath.addPendingAdjust(units, it.productId, it.variantId, it.expected, it.counted) }
    // The decoded bundle is passed so bundled outbox rows count through it.
    outbox.forEach { StockBook.addUnits(units, it.productId, it.variantId, it.qty,
        Repository.decodeBundle(it.bundleJson)) }
    // item PO dan TO ikut dihitung tanpa bundle.
    drafPoItems.forEach { StockBook.addUnits(units, it.productId, it.variantId, it.qty, null) }
    draftOoItems.forEach { StockBook.addUnits(units, it.productId, it.variantId, it.qty, null) }
    // A key missing earlier starts at 0, so a retur-only key turns negative: retur qty 2 gives -2.
    retur.forEach { units[stockKey(it.productId, it.variantId)] =
        (units[stockKey(it.productId, it.variantId)] ?: 0) - it.qty }
    return units
}
