package com.pelleria.app.ui.screens

import com.pelleria.app.data.local.CustomerEntity

/** Click handler of a customer row: hands the customer's name and phone to the picker. */
internal class PoCustomerPickerPick(
    private val onPick: (String, String) -> Unit,
    private val customer: CustomerEntity,
) : () -> Unit {

    /**
     * The name is always the first argument and the phone the second, even when either is blank.
     */
    override fun invoke() {
        onPick(customer.name, customer.phone)
    }
}
