package com.pelleria.app.ui.screens

/** Default content type for the detail-step list: every row has none. */
object PoDetailStepDefaultContentType : (Any?) -> Any? {
    /**
     * Every row gets null, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
