/*
 * Shows each non-null notice as a toast and then clears it in sync; null values are skipped.
 */
package com.pelleria.app.ui

import kotlinx.coroutines.flow.FlowCollector

internal class NoticeToastCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            viewModel.toast(value)
            viewModel.sync.clearKasNotice()
        }
    }
}
