package com.cyvilio.galnerel.listening

/**
 * Zero-argument callable that forwards each call to saved() on the view model.
 */
internal class SavedAction(private val viewModel: ListeningViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.saved()
    }
}
