package com.pelleria.app.ui.screens

import com.pelleria.app.ui.MainViewModel

/**
 * Behaves exactly like KasReviewClose: each invocation dismisses the kas review.
 */
internal class KasReviewDone(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissKasReview()
    }
}
