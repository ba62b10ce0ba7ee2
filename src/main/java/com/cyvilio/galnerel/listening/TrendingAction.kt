/*
 * Exposes the view model's trending call as a no-argument callback object.
 */
package com.cyvilio.galnerel.listening

internal class TrendingAction(
  private val viewModel: ListeningViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.trending()
  }
}
