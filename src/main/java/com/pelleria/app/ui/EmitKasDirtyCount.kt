package com.pelleria.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** kasDirtyCount(id) -> emitAll */
internal suspend fun FlowCollector<Int>.`emitKasDirtyCount`(it: Any?, viewModel: MainViewModel) { emitAll(viewModel.repo.kasDirtyCount((it as Number).toLong())) }
