package com.pelleria.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** recent(id, 50) -> emitAll */
internal suspend fun FlowCollector<Any?>.`emitRecent`(it: Any?, viewModel: MainViewModel) { emitAll(viewModel.repo.recent((it as Number).toLong(), 50)) }
