package com.pelleria.app.ui

import com.pelleria.app.domain.RefTotal
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** returTotals(id) -> emitAll */
internal suspend fun FlowCollector<List<RefTotal>>.emitReturTotals(storeId: Long, viewModel: MainViewModel) { emitAll(viewModel.repo.returTotals(storeId)) }
