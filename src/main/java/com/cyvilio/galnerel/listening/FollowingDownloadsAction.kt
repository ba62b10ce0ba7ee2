/*
 * Exposes the view model's downloads call as a no-argument callback object.
 */
package com.cyvilio.galnerel.listening

private class FollowingDownloadsAction(
  private val viewModel: ListeningViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.downloads()
  }
}
