/*
 * A key function that ignores its argument and always returns null.
 */
package com.pelleria.app.ui.screens

object OoPillKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
