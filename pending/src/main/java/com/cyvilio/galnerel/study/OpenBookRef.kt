/*
 * Exposes StudyViewModel.openBook as a Function1 over LibraryBook, bound to the receiver given at
 * construction.
 */
package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.model.LibraryBook

internal class OpenBookRef(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    StudyViewModel::class.java,
    "openBook",
    "openBook(Lcom/cyvilio/galnerel/model/LibraryBook;)V",
    0,
),
    Function1<LibraryBook, Unit> {
    /**
     * The receiver cast is checked on each call, not when the reference is built.
     */
    override fun invoke(book: LibraryBook) {
        (this.receiver as StudyViewModel).openBook(book)
    }
}
