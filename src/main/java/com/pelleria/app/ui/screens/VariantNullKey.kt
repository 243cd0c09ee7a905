/*
 * Returns null for any argument and never reads the item.
 */
package com.pelleria.app.ui.screens

object VariantNullKey : Function1<Any?, Void?> {
  override fun invoke(item: Any?): Void? = null
}
