/*
 * Exposes the view model's local call as a no-argument callback object.
 */
package com.cyvilio.galnerel.listening

private class LocalAction(
  private val viewModel: ListeningViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.local()
  }
}
