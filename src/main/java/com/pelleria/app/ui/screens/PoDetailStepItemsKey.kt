/*
 * Adapts a per-item key function to indices by reading items[index].
 */
package com.pelleria.app.ui.screens

class PoDetailStepItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
