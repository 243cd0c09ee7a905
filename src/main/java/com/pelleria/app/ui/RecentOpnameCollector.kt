/*
 * Forwards every list from the repository's recentOpname flow for a store, requested with 20, into
 * the given collector.
 */
package com.pelleria.app.ui

import com.pelleria.app.data.local.OpnameEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class RecentOpnameCollector(private val model: MainViewModel) {
  suspend fun invoke(collector: FlowCollector<List<OpnameEntity>>, storeId: Long) {
    model.repo.recentOpname(storeId, 20).let { flow -> collector.emitAll(flow) }
  }
}
