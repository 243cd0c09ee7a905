/*
 * Turns a per-customer content type function into an index-based one by reading items[index].
 */
package com.pelleria.app.ui.screens

import com.pelleria.app.data.local.CustomerEntity

class PoCustomerPickerItemsContentType(
    private val contentType: (CustomerEntity) -> Any?,
    private val items: List<CustomerEntity>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
