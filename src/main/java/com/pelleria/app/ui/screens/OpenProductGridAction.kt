/*
 * Click callback that sends a tap on the captured product to the view model by the product's id.
 */
package com.pelleria.app.ui.screens

import com.pelleria.app.data.local.ProductEntity
import com.pelleria.app.ui.MainViewModel

private class OpenProductGridAction(private val vm: MainViewModel, private val p: ProductEntity) :
    () -> Unit {
    override fun invoke() {
        vm.onProductTap(p.id)
    }
}
