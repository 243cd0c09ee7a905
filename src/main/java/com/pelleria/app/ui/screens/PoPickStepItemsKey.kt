/*
 * Maps a list index to the key of the item there.
 */
package com.pelleria.app.ui.screens

class PoPickStepItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
