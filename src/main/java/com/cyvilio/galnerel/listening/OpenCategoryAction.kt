/*
 * Forwards the chosen category string unchanged to the view model's openCategory.
 */
package com.cyvilio.galnerel.listening

private class OpenCategoryAction(
  private val viewModel: ListeningViewModel,
) : (String) -> Unit {
  override fun invoke(category: String) {
    viewModel.openCategory(category)
  }
}
