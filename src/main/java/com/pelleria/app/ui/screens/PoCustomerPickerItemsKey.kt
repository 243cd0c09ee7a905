/*
 * Turns a per-customer key function into an index-based one by reading items[index].
 */
package com.pelleria.app.ui.screens

import com.pelleria.app.data.local.CustomerEntity

class PoCustomerPickerItemsKey(
    private val key: (CustomerEntity) -> Any,
    private val items: List<CustomerEntity>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
