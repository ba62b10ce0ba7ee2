/*
 * Exposes the view model's openSearch call as a no-argument callback object.
 */
package com.cyvilio.galnerel.listening

private class OpenSearchAction(
  private val viewModel: ListeningViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.openSearch()
  }
}
