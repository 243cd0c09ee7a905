/*
 * Packages MainViewModel.refreshCatalog as a bound, no-argument callable object.
 */
package com.pelleria.app.ui.screens

import com.pelleria.app.ui.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arguments are arity 0, vm as receiver, owner class, method name and JVM signature.
 */
internal class RefreshCatalogAction(vm: MainViewModel) : FunctionReferenceImpl(0, vm, MainViewModel::class.java, "refreshCatalog", "refreshCatalog()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as MainViewModel).refreshCatalog()
    }
}
