package com.pelleria.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** poList(id) -> emitAll */
internal suspend fun FlowCollector<Any?>.`emitPoList`(it: Any?, viewModel: MainViewModel) { emitAll(viewModel.repo.poList((it as Number).toLong())) }
