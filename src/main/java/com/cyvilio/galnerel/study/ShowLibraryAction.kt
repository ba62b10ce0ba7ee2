/*
 * Wraps StudyViewModel.showLibrary as a no-argument function value for UI callbacks.
 */
package com.cyvilio.galnerel.study

internal class ShowLibraryAction(
    private val viewModel: StudyViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showLibrary()
    }
}
