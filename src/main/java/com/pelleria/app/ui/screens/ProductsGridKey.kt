/*
 * Turns a per-item key function into a lookup by index over the captured list.
 */
package com.pelleria.app.ui.screens

private class ProductsGridKey(private val key: (Any?) -> Any?, private val items: List<*>) :
    (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
