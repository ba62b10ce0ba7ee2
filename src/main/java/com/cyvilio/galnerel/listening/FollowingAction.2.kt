package com.cyvilio.galnerel.listening

/**
 * Zero-argument callable that forwards each call to following() on the view model.
 */
internal class FollowingAction(private val viewModel: ListeningViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.following()
    }
}
