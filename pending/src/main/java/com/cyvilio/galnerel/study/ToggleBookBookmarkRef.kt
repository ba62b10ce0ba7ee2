/*
 * Adapts StudyViewModel.toggleBookBookmark into a Function1 over LibraryBook, bound to the
 * receiver given at construction.
 */
package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.model.LibraryBook

internal class ToggleBookBookmarkRef(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    StudyViewModel::class.java,
    "toggleBookBookmark",
    "toggleBookBookmark(Lcom/cyvilio/galnerel/model/LibraryBook;)V",
    0,
),
    Function1<LibraryBook, Unit> {
    /**
     * The book is forwarded unchanged, and any bookmark state change happens inside the view
     * model.
     */
    override fun invoke(book: LibraryBook) {
        (this.receiver as StudyViewModel).toggleBookBookmark(book)
    }
}
