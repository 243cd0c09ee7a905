package com.pelleria.app.ui

import com.pelleria.app.data.local.KasSessionEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** liveKasSummary(session, flowOf(null)), or flowOf(null) without a session */
internal suspend fun FlowCollector<Any?>.`emitKasSummaryFallback`(it: Any?, viewModel: MainViewModel) { val s: KasSessionEntity? = (it as KasHolder).getSession(); emitAll((if (s == null) null else viewModel.repo.liveKasSummary(s, flowOf(null))) ?: flowOf(null)) }
