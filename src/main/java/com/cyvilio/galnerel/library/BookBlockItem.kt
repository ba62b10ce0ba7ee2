/*
 * Renders the book block at a given list index as a BookBlockView, passing through the chinese
 * flag and the dictionary callback.
 */
package com.cyvilio.galnerel.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.cyvilio.galnerel.model.BookBlock
import com.cyvilio.galnerel.model.LibraryBook

internal class BookBlockItem(
    private val blocks: List<BookBlock>,
    private val chinese: Boolean,
    private val onImageBytes: suspend (String, String) -> ByteArray,
    private val book: LibraryBook,
    private val onDictionaryWord: (String) -> Unit,
) {
    @Composable
    operator fun invoke(it: LazyItemScope, index: Int) {
        val block = blocks[index]
        BookBlockView(
            block = block,
            chinese = chinese,
            onImageBytes = { path -> onImageBytes(book.id, path) },
            onDictionaryWord = onDictionaryWord,
        )
    }
}
