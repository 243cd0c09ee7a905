package com.pelleria.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** ooList(id) -> emitAll */
internal suspend fun FlowCollector<Any?>.`emitOoList`(it: Any?, viewModel: MainViewModel) { emitAll(viewModel.repo.ooList((it as Number).toLong())) }
