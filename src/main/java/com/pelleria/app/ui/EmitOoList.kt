package com.pelleria.app.ui

import com.pelleria.app.data.OoListItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** ooList(id) -> emitAll */
internal suspend fun FlowCollector<List<OoListItem>>.`emitOoList`(it: Any?, viewModel: MainViewModel) { emitAll(viewModel.repo.ooList((it as Number).toLong())) }
