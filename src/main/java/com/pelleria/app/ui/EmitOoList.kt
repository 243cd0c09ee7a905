package com.pelleria.app.ui

import com.pelleria.app.data.OoListItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** ooList(id) -> emitAll */
internal suspend fun FlowCollector<List<OoListItem>>.emitOoList(storeId: Long, viewModel: MainViewModel) { emitAll(viewModel.repo.ooList(storeId)) }
