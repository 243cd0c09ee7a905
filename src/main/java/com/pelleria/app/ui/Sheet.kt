/*
 * A closed set of sheet states: the object cases carry no data, and the three class cases each
 * carry a product id.
 */
package com.pelleria.app.ui

sealed interface Sheet {
    data object None : Sheet
    data object Menu : Sheet
    data object Retur : Sheet
    data object Opname : Sheet
    data object Sync : Sheet
    data object Logout : Sheet
    data object Po : Sheet
    data object Printer : Sheet
    data object CloseKas : Sheet
    data object KasEntry : Sheet
    data object OnlineOrder : Sheet
    data class Variant(val productId: Long) : Sheet
    data class BundleVariant(val productId: Long) : Sheet
    /**
     * Only Bundle also carries a variant id, which may be null.
     */
    data class Bundle(val productId: Long, val variantId: Long?) : Sheet
}
