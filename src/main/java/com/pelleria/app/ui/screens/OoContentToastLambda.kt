package com.pelleria.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelleria.app.ui.Toast

import kotlinx.coroutines.delay

/**
 * Shows a toast in [OoContent] and clears it again after a delay.
 */
internal class OoContentToastLambda(
    private val toastState: MutableState<Toast?>,
) : suspend (Toast) -> Unit {

    override suspend fun invoke(toast: Toast) {
        toastState.value = toast
        // The toast stays visible for 3.2 seconds; cancellation during the delay skips the reset.
        delay(3_200)
        toastState.value = null
    }

}
