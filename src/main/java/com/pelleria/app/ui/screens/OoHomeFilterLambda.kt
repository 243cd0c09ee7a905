package com.pelleria.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Selects the filter [k] in [OoHome].
 */
internal class OoHomeFilterLambda(
    private val k: String,
    private val filter: MutableState<String>,
) : () -> Unit {

    /**
     * Stores k as the selected filter, replacing the previous one.
     */
    override fun invoke() {
        filter.value = k
    }

}
