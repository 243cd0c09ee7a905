package com.pelleria.app.ui.screens

import com.pelleria.app.ui.MainViewModel

/**
 * Behaves exactly like KasReviewDismissFirst: each invocation dismisses the kas review.
 */
internal class KasReviewDismissSecond(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissKasReview()
    }
}
