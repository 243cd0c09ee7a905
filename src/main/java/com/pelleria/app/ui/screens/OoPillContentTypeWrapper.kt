/*
 * Maps a list index to the content type of that item.
 */
package com.pelleria.app.ui.screens

class OoPillContentTypeWrapper<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
