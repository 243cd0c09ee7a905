/*
 * Turns a flow of nullable sessions into a flow of KasHolder values, wrapping each upstream
 * emission through ActiveKasCollector.Holder.
 */
package com.pelleria.app.ui

import com.pelleria.app.data.local.KasSessionEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveKasFlow(
    private val upstream: Flow<KasSessionEntity?>,
) : Flow<KasHolder> {
    override suspend fun collect(collector: FlowCollector<KasHolder>) {
        upstream.collect(ActiveKasCollector.Holder(collector))
    }
}
