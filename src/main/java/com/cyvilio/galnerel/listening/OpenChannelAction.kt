/*
 * Forwards the chosen channel string unchanged to the view model's openChannel.
 */
package com.cyvilio.galnerel.listening

private class OpenChannelAction(
  private val viewModel: ListeningViewModel,
) : (String) -> Unit {
  override fun invoke(channel: String) {
    viewModel.openChannel(channel)
  }
}
