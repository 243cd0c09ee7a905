/*
 * Ignores its argument and always returns null as the key.
 */
package com.pelleria.app.ui.screens

object ProductNullKey : Function1<Any?, Void?> {
  override fun invoke(item: Any?): Void? = null
}
