/*
 * Adapts a per-item content type function to list indices by reading items[index].
 */
package com.pelleria.app.ui.screens

class PoDetailStepItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
