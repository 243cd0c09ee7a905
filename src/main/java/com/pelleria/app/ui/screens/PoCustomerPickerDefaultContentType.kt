package com.pelleria.app.ui.screens

import com.pelleria.app.data.local.CustomerEntity

/** Default content type for the customer list: every row has none. */
object PoCustomerPickerDefaultContentType : (CustomerEntity) -> Any? {
    /**
     * The customer is ignored, so all rows share one content type.
     */
    override fun invoke(customer: CustomerEntity): Any? = null
}
