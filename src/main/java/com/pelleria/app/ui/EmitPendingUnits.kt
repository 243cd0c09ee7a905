package com.pelleria.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** pendingUnits(id) -> emitAll */
internal suspend fun FlowCollector<Map<String, Int>>.emitPendingUnits(storeId: Long, viewModel: MainViewModel) { emitAll(viewModel.repo.pendingUnits(storeId)) }
