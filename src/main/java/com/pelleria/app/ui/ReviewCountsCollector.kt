/*
 * Joins a store's five review counts into one ReviewCounts stream and hands it to a collector.
 */
package com.pelleria.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

class ReviewCountsCollector(private val model: MainViewModel) {
  suspend fun invoke(collector: FlowCollector<ReviewCounts>, storeId: Long) {
    // combine stays silent until each count flow has emitted once, then re-emits whenever any of
    // them changes.
    combine(
      model.repo.reviewCount(storeId),
      model.repo.returReviewCount(storeId),
      model.repo.opnameReviewCount(storeId),
      model.repo.poReviewCount(storeId),
      model.repo.ooReviewCount(storeId),
    ) { sales, retur, opname, po, oo ->
      ReviewCounts(sales, retur, opname, po, oo)
    }.let { flow -> collector.emitAll(flow) }
  }
}
