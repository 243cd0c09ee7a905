/*
 * Exposes a MainViewModel's syncNow as a bound zero-argument function value.
 */
package com.pelleria.app.ui.screens

import com.pelleria.app.ui.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SyncNowAction(vm: MainViewModel) : FunctionReferenceImpl(0, vm, MainViewModel::class.java, "syncNow", "syncNow()V", 0), Function0<Any?> {
    /**
     * Runs syncNow on the captured vm.
     */
    override fun invoke() {
        (receiver as MainViewModel).syncNow()
    }
}
