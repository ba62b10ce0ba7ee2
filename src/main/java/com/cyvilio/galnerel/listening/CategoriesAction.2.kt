package com.cyvilio.galnerel.listening

/**
 * Zero-argument callable that forwards each call to categories() on the view model.
 */
internal class CategoriesAction(private val viewModel: ListeningViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.categories()
    }
}
