/*
 * Exposes the view model's saved call as a no-argument callback object.
 */
package com.cyvilio.galnerel.listening

internal class SavedAction(
  private val viewModel: ListeningViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.saved()
  }
}
