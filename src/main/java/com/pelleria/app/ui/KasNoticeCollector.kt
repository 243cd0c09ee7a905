/*
 * Forwards each SyncState's kasNotice downstream, null included, so states map to notices one for
 * one.
 */
package com.pelleria.app.ui

import com.pelleria.app.sync.SyncState

import kotlinx.coroutines.flow.FlowCollector

internal class KasNoticeCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<SyncState> {
    override suspend fun emit(value: SyncState) {
        collector.emit(value.kasNotice)
    }
}
