package com.pelleria.app.ui.screens

// Default content type for lazy list items: none.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returning null for every item puts all items under one shared content type.
     */
    override fun invoke(
        item: Any?,
    ): Any? = null
}
