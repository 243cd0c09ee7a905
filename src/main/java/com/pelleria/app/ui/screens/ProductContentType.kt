/*
 * Turns a per-product content-type function into a lookup by list index.
 */
package com.pelleria.app.ui.screens

import com.pelleria.app.data.local.ProductEntity

class ProductContentType(
  private val contentType: Function1<ProductEntity, Any?>,
  private val items: List<ProductEntity>,
) : Function1<Int, Any?> {
  /**
   * An index outside the list throws from the list access.
   */
  override fun invoke(index: Int) = contentType(items[index])
}
