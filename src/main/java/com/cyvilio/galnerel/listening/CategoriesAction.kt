/*
 * Exposes the view model's categories call as a no-argument callback object.
 */
package com.cyvilio.galnerel.listening

internal class CategoriesAction(
  private val viewModel: ListeningViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.categories()
  }
}
