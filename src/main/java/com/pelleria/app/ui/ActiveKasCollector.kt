package com.pelleria.app.ui

import com.pelleria.app.data.local.KasSessionEntity

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveKasCollector(
    private val collector: FlowCollector<KasHolder>,
) : FlowCollector<KasSessionEntity?> {
    override suspend fun emit(value: KasSessionEntity?) {
        // Every upstream value counts as loaded, so null means no active session.
        collector.emit(KasHolder(loaded = true, session = value))
    }
}
