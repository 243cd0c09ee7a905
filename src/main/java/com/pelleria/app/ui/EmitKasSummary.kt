package com.pelleria.app.ui

import com.pelleria.app.data.local.KasSessionEntity
import com.pelleria.app.domain.KasSummary
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** liveKasSummary(session, kasExt), or flowOf(null) without a session */
internal suspend fun FlowCollector<KasSummary?>.`emitKasSummary`(it: Any?, viewModel: MainViewModel) { val s: KasSessionEntity? = (it as KasHolder).session; emitAll((if (s == null) null else viewModel.repo.liveKasSummary(s, viewModel.session.kasExt)) ?: flowOf(null)) }
