/*
 * Function value that forwards the given LibraryBook to StudyViewModel.toggleBookBookmark and
 * holds no state of its own.
 */
package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.model.LibraryBook

internal class ToggleBookBookmarkAction(
    private val viewModel: StudyViewModel,
) : (LibraryBook) -> Unit {
    override fun invoke(book: LibraryBook) {
        viewModel.toggleBookBookmark(book)
    }
}
