/*
 * Turns the view model's dismissKasReview call into a plain no-argument callback object.
 */
package com.pelleria.app.ui.screens

import com.pelleria.app.ui.MainViewModel

internal class KasReviewClose(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissKasReview()
    }
}
