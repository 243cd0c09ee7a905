package com.pelleria.app.ui

import com.pelleria.app.data.SessionState

import kotlinx.coroutines.flow.FlowCollector

class StoreIdFlowCollector(private val collector: FlowCollector<Long>) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    // Every source element must be a SessionState, or this throws.
    val it = value as SessionState
    collector.emit(it.storeId)
  }
}
