package com.pelleria.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** kasDirtyCount(id) -> emitAll */
internal suspend fun FlowCollector<Int>.emitKasDirtyCount(storeId: Long, viewModel: MainViewModel) { emitAll(viewModel.repo.kasDirtyCount(storeId)) }
