package com.pelleria.app.ui.screens

/** Lambda bawaan `items` yang selalu mengembalikan null. */
internal object PoPickStepNoKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list fall back to position-based keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
