package com.cyvilio.galnerel.listening

/**
 * Zero-argument callable that forwards each call to shows() on the view model.
 */
internal class ShowsAction(private val viewModel: ListeningViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.shows()
    }
}
