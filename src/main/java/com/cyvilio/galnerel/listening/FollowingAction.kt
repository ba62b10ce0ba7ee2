/*
 * Exposes the view model's following call as a no-argument callback object.
 */
package com.cyvilio.galnerel.listening

internal class FollowingAction(
  private val viewModel: ListeningViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.following()
  }
}
