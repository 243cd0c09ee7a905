/*
 * Watches holder emissions and calls onStoreClosed when a session present before is gone now.
 */
package com.pelleria.app.ui

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class SessionStateCollector(
    private val hadSession: Ref.BooleanRef,
    private val viewModel: MainViewModel,
) : FlowCollector<KasHolder> {
    override suspend fun emit(value: KasHolder) {
        // Unloaded holders are ignored and leave the remembered state untouched.
        if (!value.loaded) return
        val hasSession = value.session != null
        // Only a true-to-false change fires; null then null does nothing.
        if (hadSession.element && !hasSession) {
            viewModel.onStoreClosed()
        }
        hadSession.element = hasSession
    }
}
