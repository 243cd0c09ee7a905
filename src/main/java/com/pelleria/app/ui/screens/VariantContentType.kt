/*
 * Applies the content-type function to the item found at the given index.
 */
package com.pelleria.app.ui.screens

class VariantContentType(
  private val contentType: Function1<Any, Any?>,
  private val items: List<Any>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int) = contentType(items[index])
}
