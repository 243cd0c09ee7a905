/*
 * Merges a store's five pending counts into one PendingCounts stream for a collector.
 */
package com.pelleria.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

class PendingCountsCollector(private val model: MainViewModel) {
  suspend fun invoke(collector: FlowCollector<PendingCounts>, storeId: Long) {
    // Nothing is sent until all five flows have emitted; afterwards any change re-emits with each
    // flow's latest value.
    combine(
      model.repo.pendingCount(storeId),
      model.repo.returPendingCount(storeId),
      model.repo.opnamePendingCount(storeId),
      model.repo.poPendingCount(storeId),
      model.repo.ooPendingCount(storeId),
    ) { sales, retur, opname, po, oo ->
      PendingCounts(sales, retur, opname, po, oo)
    }.let { flow -> collector.emitAll(flow) }
  }
}
