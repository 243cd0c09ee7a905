package com.pelleria.app.ui

import com.pelleria.app.data.PoListItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** poList(id) -> emitAll */
internal suspend fun FlowCollector<List<PoListItem>>.emitPoList(storeId: Long, viewModel: MainViewModel) { emitAll(viewModel.repo.poList(storeId)) }
