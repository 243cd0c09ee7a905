/*
 * Gives a MainViewModel's logout as a zero-argument function value bound to that instance.
 */
package com.pelleria.app.ui.screens

import com.pelleria.app.ui.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LogoutAction(vm: MainViewModel) : FunctionReferenceImpl(0, vm, MainViewModel::class.java, "logout", "logout()V", 0), Function0<Any?> {
    /**
     * Casts the receiver back to MainViewModel.
     */
    override fun invoke() {
        (receiver as MainViewModel).logout()
    }
}
