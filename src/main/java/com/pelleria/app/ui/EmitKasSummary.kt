package com.pelleria.app.ui

import com.pelleria.app.domain.KasSummary
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** liveKasSummary(session, kasExt), or flowOf(null) without a session */
internal suspend fun FlowCollector<KasSummary?>.emitKasSummary(holder: KasHolder, viewModel: MainViewModel) { val s = holder.session; emitAll((if (s == null) null else viewModel.repo.liveKasSummary(s, viewModel.session.kasExt)) ?: flowOf(null)) }
