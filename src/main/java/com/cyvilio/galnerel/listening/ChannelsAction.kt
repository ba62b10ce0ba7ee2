/*
 * Exposes the view model's channels call as a no-argument callback object.
 */
package com.cyvilio.galnerel.listening

internal class ChannelsAction(
  private val viewModel: ListeningViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.channels()
  }
}
