/*
 * Exposes the view model's home call as a no-argument callback object.
 */
package com.cyvilio.galnerel.listening

private class HomeAction(
  private val viewModel: ListeningViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.home()
  }
}
