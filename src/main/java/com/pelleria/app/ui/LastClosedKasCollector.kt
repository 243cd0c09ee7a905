/*
 * Forwards the repository's last-closed kas session for a store into a collector; each value may
 * be null.
 */
package com.pelleria.app.ui

import com.pelleria.app.data.local.KasSessionEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class LastClosedKasCollector(private val model: MainViewModel) {
  suspend fun invoke(collector: FlowCollector<KasSessionEntity?>, storeId: Long) {
    model.repo.lastClosedKas(storeId).let { flow -> collector.emitAll(flow) }
  }
}
