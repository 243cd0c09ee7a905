/*
 * Binds a MainViewModel into a no-argument callable that calls closeSheet when invoked.
 */
package com.pelleria.app.ui.screens

import com.pelleria.app.ui.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CloseLogoutDialogAction(vm: MainViewModel) : FunctionReferenceImpl(0, vm, MainViewModel::class.java, "closeSheet", "closeSheet()V", 0), Function0<Any?> {
    /**
     * Calls reach the vm passed at construction.
     */
    override fun invoke() {
        (receiver as MainViewModel).closeSheet()
    }
}
