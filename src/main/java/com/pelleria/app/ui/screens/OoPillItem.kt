/*
 * Renders one filter pill per index, with its count, marked selected when its key equals the
 * current filter.
 */
package com.pelleria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelleria.app.ui.Pill

class OoPillItem(
    private val items: List<Pair<String, String>>,
    private val counts: Map<String, Int>,
    private val all: State<List<*>>,
    private val filter: MutableState<String>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val (key, label) = items[index]
        // The "all" key counts every entry in all, and a key missing from counts counts as 0.
        val count = if (key == "all") all.value.size else (counts[key] ?: 0)
        // A count of 3 shows "label (3)", a count of 0 shows the bare label, and tapping sets the
        // filter to this key.
        Pill(
            label + if (count > 0) " ($count)" else "",
            filter.value == key,
            { filter.value = key },
        )
    }
}
