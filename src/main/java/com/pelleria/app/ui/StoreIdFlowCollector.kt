/*
 * Passes each session state's store id to the wrapped collector, repeated ids included.
 */
package com.pelleria.app.ui

import com.pelleria.app.data.SessionState

import kotlinx.coroutines.flow.FlowCollector

class StoreIdFlowCollector(private val collector: FlowCollector<Long>) : FlowCollector<SessionState> {
  override suspend fun emit(value: SessionState) {
    collector.emit(value.storeId)
  }
}
