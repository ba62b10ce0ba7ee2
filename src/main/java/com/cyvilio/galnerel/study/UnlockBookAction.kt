/*
 * Function value that forwards the given LibraryBook to StudyViewModel.unlockBook and holds no
 * state of its own.
 */
package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.model.LibraryBook

internal class UnlockBookAction(
    private val viewModel: StudyViewModel,
) : (LibraryBook) -> Unit {
    override fun invoke(book: LibraryBook) {
        viewModel.unlockBook(book)
    }
}
