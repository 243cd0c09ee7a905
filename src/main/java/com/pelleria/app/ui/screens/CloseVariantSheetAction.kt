/*
 * Wraps a MainViewModel as a zero-argument callable whose invoke closes the sheet.
 */
package com.pelleria.app.ui.screens

import com.pelleria.app.ui.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Name and signature describe the bound closeSheet reference.
 */
private class CloseVariantSheetAction(vm: MainViewModel) : FunctionReferenceImpl(0, vm, MainViewModel::class.java, "closeSheet", "closeSheet()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as MainViewModel).closeSheet()
    }
}
