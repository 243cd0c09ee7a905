/*
 * Maps a list index to the key function's result for that product.
 */
package com.pelleria.app.ui.screens

import com.pelleria.app.data.local.ProductEntity

class ProductItemKey(
  private val key: Function1<ProductEntity, Any>,
  private val items: List<ProductEntity>,
) : Function1<Int, Any> {
  override fun invoke(index: Int) = key(items[index])
}
