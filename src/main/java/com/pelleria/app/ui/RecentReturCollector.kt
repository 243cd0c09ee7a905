/*
 * Forwards every list from the repository's recentRetur flow for a store, requested with 30, into
 * the given collector.
 */
package com.pelleria.app.ui

import com.pelleria.app.data.local.ReturEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class RecentReturCollector(private val model: MainViewModel) {
  suspend fun invoke(collector: FlowCollector<List<ReturEntity>>, storeId: Long) {
    model.repo.recentRetur(storeId, 30).let { flow -> collector.emitAll(flow) }
  }
}
