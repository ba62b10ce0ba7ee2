/*
 * Exposes StudyViewModel.unlockBook as a one-argument function value over LibraryBook, bound to
 * one view model.
 */
package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.model.LibraryBook

internal class UnlockBookRef(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    StudyViewModel::class.java,
    "unlockBook",
    "unlockBook(Lcom/cyvilio/galnerel/model/LibraryBook;)V",
    0,
),
    Function1<LibraryBook, Unit> {
    /**
     * A receiver of another type fails here with ClassCastException.
     */
    override fun invoke(book: LibraryBook) {
        (this.receiver as StudyViewModel).unlockBook(book)
    }
}
