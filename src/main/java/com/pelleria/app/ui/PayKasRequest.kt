/*
 * Wraps one suspend call fetching current data for the given session's uuid from the view model's
 * API.
 */
package com.pelleria.app.ui

import com.pelleria.app.data.local.KasSessionEntity
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.data.remote.KasCurrentData

internal class PayKasRequest(
    private val viewModel: MainViewModel,
    private val kas: KasSessionEntity,
) {
    suspend operator fun invoke(): ApiResult<KasCurrentData> =
        viewModel.api.kasCurrent(kas.uuid)
}
