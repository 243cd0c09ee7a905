package com.pelleria.app.ui

import com.pelleria.app.data.local.OutboxEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** recent(id, 50) -> emitAll */
internal suspend fun FlowCollector<List<OutboxEntity>>.emitRecent(storeId: Long, viewModel: MainViewModel) { emitAll(viewModel.repo.recent(storeId, 50)) }
