/*
 * Maps an index to key(items[i]); an out-of-range index throws.
 */
package com.pelleria.app.ui.screens

internal class PoPickStepKeyLookup(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
