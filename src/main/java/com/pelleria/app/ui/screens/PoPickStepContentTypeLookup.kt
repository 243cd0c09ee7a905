/*
 * Turns an item contentType function into an index lookup over items.
 */
package com.pelleria.app.ui.screens

internal class PoPickStepContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
