/*
 * Wraps one suspend call that asks the view model's API for current data keyed by the session's
 * uuid.
 */
package com.pelleria.app.ui

import com.pelleria.app.data.local.KasSessionEntity
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.data.remote.KasCurrentData

internal class CloseKasRequest(
    private val viewModel: MainViewModel,
    private val entity: KasSessionEntity,
) {
    suspend operator fun invoke(): ApiResult<KasCurrentData> =
        viewModel.api.kasCurrent(entity.uuid)
}
