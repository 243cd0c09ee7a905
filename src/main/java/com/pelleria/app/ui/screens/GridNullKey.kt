/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.pelleria.app.ui.screens

private object GridNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
