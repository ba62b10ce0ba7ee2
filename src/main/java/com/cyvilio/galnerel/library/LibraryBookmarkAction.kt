/*
 * A no-argument callback that passes its captured book to onBookmark each time it runs.
 */
package com.cyvilio.galnerel.library

import com.cyvilio.galnerel.model.LibraryBook

internal class LibraryBookmarkAction(
    private val onBookmark: (LibraryBook) -> Unit,
    private val book: LibraryBook,
) : () -> Unit {
    override fun invoke(): Unit = onBookmark(book)
}
