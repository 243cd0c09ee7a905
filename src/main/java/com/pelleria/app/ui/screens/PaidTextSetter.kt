/*
 * Wraps a bound receiver as a one-argument function that passes each text on to setPaidText.
 */
package com.pelleria.app.ui.screens

import com.pelleria.app.ui.MainViewModel

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MainViewModel::setPaidText.
internal class PaidTextSetter(receiver: Any?) :
    FunctionReferenceImpl(
        1, receiver, MainViewModel::class.java, "setPaidText", "setPaidText(Ljava/lang/String;)V", 0,
    ),
    Function1<String, Any?> {
    /**
     * The receiver must be a MainViewModel, or the cast throws.
     */
    override fun invoke(text: String) {
        (receiver as MainViewModel).setPaidText(text)
    }
}
