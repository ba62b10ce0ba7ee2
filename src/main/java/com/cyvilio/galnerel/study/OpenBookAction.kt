/*
 * Exposes StudyViewModel.openBook as a function value that takes the LibraryBook to open.
 */
package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.model.LibraryBook

internal class OpenBookAction(
    private val viewModel: StudyViewModel,
) : (LibraryBook) -> Unit {
    override fun invoke(book: LibraryBook) {
        viewModel.openBook(book)
    }
}
