/*
 * Turns the view model's logout call into a plain no-argument callback object.
 */
package com.pelleria.app.ui.screens

import com.pelleria.app.ui.MainViewModel

internal class KasReviewLogout(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.logout()
    }
}
