/*
 * Exposes the view model's back call as a no-argument callback object.
 */
package com.cyvilio.galnerel.listening

private class BackAction(
  private val viewModel: ListeningViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.back()
  }
}
