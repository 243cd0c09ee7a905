/*
 * Click callback that selects the captured category in the view model by the category's id.
 */
package com.pelleria.app.ui.screens

import com.pelleria.app.data.local.CategoryEntity
import com.pelleria.app.ui.MainViewModel

private class SelectCategoryAction(private val vm: MainViewModel, private val c: CategoryEntity) :
    () -> Unit {
    override fun invoke() {
        vm.setCategory(c.id)
    }
}
