/*
 * Wraps a MainViewModel so invoking this object calls its testPrint method.
 */
package com.pelleria.app.ui.screens

import com.pelleria.app.ui.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TestPrintAction(vm: MainViewModel) : FunctionReferenceImpl(0, vm, MainViewModel::class.java, "testPrint", "testPrint()V", 0), Function0<Any?> {
    /**
     * The receiver is the vm passed in.
     */
    override fun invoke() {
        (receiver as MainViewModel).testPrint()
    }
}
