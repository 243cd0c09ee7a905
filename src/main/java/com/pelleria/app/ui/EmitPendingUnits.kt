package com.pelleria.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** pendingUnits(id) -> emitAll */
internal suspend fun FlowCollector<Map<String, Int>>.`emitPendingUnits`(it: Any?, viewModel: MainViewModel) { emitAll(viewModel.repo.pendingUnits((it as Number).toLong())) }
