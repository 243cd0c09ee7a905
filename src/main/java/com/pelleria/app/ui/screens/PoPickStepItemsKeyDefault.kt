package com.pelleria.app.ui.screens

// Default per-item lambda: yields null for every item.
object PoPickStepItemsKeyDefault : (Any?) -> Nothing? {
    /**
     * Returning Nothing? means null is the only value this can produce.
     */
    override fun invoke(item: Any?): Nothing? = null
}
