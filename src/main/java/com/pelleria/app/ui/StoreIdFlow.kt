/*
 * Exposes a session-state flow as a flow of store ids, wrapping the downstream collector on each
 * collection.
 */
package com.pelleria.app.ui

import com.pelleria.app.data.SessionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StoreIdFlow(private val source: Flow<SessionState>) : Flow<Long> {
  override suspend fun collect(collector: FlowCollector<Long>) {
    source.collect(StoreIdFlowCollector(collector))
  }
}
