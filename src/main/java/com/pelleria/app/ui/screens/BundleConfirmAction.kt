/*
 * Binds a MainViewModel into a zero-argument callable that runs bundleConfirm.
 */
package com.pelleria.app.ui.screens

import com.pelleria.app.ui.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class BundleConfirmAction(vm: MainViewModel) : FunctionReferenceImpl(0, vm, MainViewModel::class.java, "bundleConfirm", "bundleConfirm()V", 0), Function0<Any?> {
    /**
     * Casts the bound receiver back to MainViewModel, then calls it.
     */
    override fun invoke() {
        (receiver as MainViewModel).bundleConfirm()
    }
}
