/*
 * Opens an unlocked book in the reader: it fetches the book's manifest, saved progress and saved
 * chapter, then sets the reader screen and all three values in one state update.
 */
package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.model.LibraryBook
import kotlinx.coroutines.flow.update

class OpenBookTask(
    private val book: LibraryBook,
    private val viewModel: StudyViewModel,
) {
    suspend fun execute() {
        if (!book.unlocked) return
        val manifest = viewModel.repository.bookManifest(book.id)
        val progress = viewModel.repository.bookProgress(book.id)
        // A failed chapter load gives null, so the reader still opens.
        val chapter = progress?.chapterId?.let { chapterId ->
            runCatching { viewModel.repository.bookChapter(book.id, chapterId) }.getOrNull()
        }
        viewModel.mutableState.update {
            it.copy(
                screen = StudyScreen.BOOK_READER,
                selectedBook = book,
                bookManifest = manifest,
                bookChapter = chapter,
            )
        }
    }
}
