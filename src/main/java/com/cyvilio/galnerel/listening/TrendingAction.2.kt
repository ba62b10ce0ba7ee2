package com.cyvilio.galnerel.listening

/**
 * Zero-argument callable that forwards each call to trending() on the view model.
 */
internal class TrendingAction(private val viewModel: ListeningViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.trending()
    }
}
