/*
 * Adapts the view model's online-playback cancel into a plain no-argument callback.
 */
package com.cyvilio.galnerel.listening

internal class CancelOnlinePlaybackAction(private val viewModel: ListeningViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelOnlinePlayback()
    }
}
