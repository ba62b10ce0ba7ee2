/*
 * Click action for one book: opens it when unlocked, otherwise writes it into pendingUnlock for
 * readers of that state.
 */
package com.cyvilio.galnerel.library

import androidx.compose.runtime.MutableState

import com.cyvilio.galnerel.model.LibraryBook

internal class LibraryOpenOrUnlockAction(
    private val book: LibraryBook,
    private val onOpen: (LibraryBook) -> Unit,
    private val pendingUnlock: MutableState<LibraryBook?>,
) : () -> Unit {
    override fun invoke() {
        if (book.unlocked) onOpen(book) else pendingUnlock.value = book
    }
}
