/*
 * Turns a per-item content-type function into a lookup by index over the captured list.
 */
package com.pelleria.app.ui.screens

private class ListContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
