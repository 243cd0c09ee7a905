/*
 * Streams the entries of the holder's session, read through the view model's repository, into a
 * collector.
 */
package com.pelleria.app.ui

import com.pelleria.app.data.local.KasEntryEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class KasEntriesCollector(private val model: MainViewModel) {
  suspend fun invoke(collector: FlowCollector<List<KasEntryEntity>>, value: KasHolder) {
    // Without a session there are no entries to observe
    val flow = value.session?.let { session ->
      model.repo.kasEntries(session.uuid)
    } ?: flowOf(emptyList())
    // With no session this sends one empty list and returns; otherwise it forwards every
    // repository value.
    collector.emitAll(flow)
  }
}
