package com.pelleria.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

class ActiveKasCollector(private val model: MainViewModel) {
  /**
   * Emits a fresh KasHolder for every repository emission, including when the active session is
   * null.
   */
  suspend fun invoke(collector: FlowCollector<KasHolder>, value: Any?) {
    val storeId = (value as Number).toLong()
    // Wrap the active session (possibly null) so it can be observed as a holder
    model.repo.activeKas(storeId).map { session -> KasHolder(session) }.let { flow -> collector.emitAll(flow) }
  }
}
