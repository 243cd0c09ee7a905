/*
 * Exposes the kasNotice of each upstream SyncState as its own flow; every collect starts a fresh
 * upstream collection.
 */
package com.pelleria.app.ui

import com.pelleria.app.sync.SyncState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class KasNoticeFlow(
    private val upstream: Flow<SyncState>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(KasNoticeCollector(collector))
    }
}
