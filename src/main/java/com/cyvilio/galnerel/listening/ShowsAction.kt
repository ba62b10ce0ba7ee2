/*
 * Exposes the view model's shows call as a no-argument callback object.
 */
package com.cyvilio.galnerel.listening

internal class ShowsAction(
  private val viewModel: ListeningViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.shows()
  }
}
