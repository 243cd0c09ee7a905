package com.pelleria.app.ui.screens

/** Fills the down-payment field with a whole-number amount, or clears it when the amount is not positive. */
internal class PoDetailStepDpClick(
    private val onDpText: (String) -> Unit,
    private val value: Double,
) : () -> Unit {

    override fun invoke() {
        // The fraction is cut, not rounded, so 1500.75 becomes "1500"; zero, negative or NaN
        // clears the field.
        onDpText(if (value > 0.0) value.toLong().toString() else "")
    }
}
