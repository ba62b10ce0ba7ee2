package com.cyvilio.galnerel.listening

/**
 * Zero-argument callable that forwards each call to channels() on the view model.
 */
internal class ChannelsAction(private val viewModel: ListeningViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.channels()
    }
}
