/*
 * Defers the API logout call until invoked, returning its ApiResult unchanged.
 */
package com.pelleria.app.ui

import com.pelleria.app.data.remote.ApiResult

internal class LogoutRequest(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(): ApiResult<Unit> = viewModel.api.logout()
}
