package com.pelleria.app.ui

import com.pelleria.app.data.local.KasSessionEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class ActiveKasCollector(private val model: MainViewModel) {
  /**
   * Emits a fresh KasHolder for every repository emission, including when the active session is
   * null.
   */
  suspend fun invoke(collector: FlowCollector<KasHolder>, storeId: Long) {
    // Wrap the active session (possibly null) so it can be observed as a holder
    ActiveKasFlow(model.repo.activeKas(storeId)).let { flow -> collector.emitAll(flow) }
  }

  internal class Holder(
      private val collector: FlowCollector<KasHolder>,
  ) : FlowCollector<KasSessionEntity?> {
      override suspend fun emit(value: KasSessionEntity?) {
          // Every upstream value counts as loaded, so null means no active session.
          collector.emit(KasHolder(loaded = true, session = value))
      }
  }
}
