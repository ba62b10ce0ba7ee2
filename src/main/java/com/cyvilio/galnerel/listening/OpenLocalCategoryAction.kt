/*
 * Forwards the chosen LocalAudioCategory unchanged to the view model's openLocalCategory, as a
 * one-argument callback.
 */
package com.cyvilio.galnerel.listening

private class OpenLocalCategoryAction(
  private val viewModel: ListeningViewModel,
) : (LocalAudioCategory) -> Unit {
  override fun invoke(category: LocalAudioCategory) {
    viewModel.openLocalCategory(category)
  }
}
