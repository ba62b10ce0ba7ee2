/*
 * Renders one lazy grid cell for the book at a given index by passing it to ShelfItem with
 * bookmark and click actions bound to that same book. The list, language flag, callbacks and
 * shared pending-unlock state are fixed at construction and reused for every cell.
 */
package com.cyvilio.galnerel.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cyvilio.galnerel.model.LibraryBook

internal class LibraryGridItemContent(
    private val items: List<LibraryBook>,
    private val chinese: Boolean,
    private val onBookmark: (LibraryBook) -> Unit,
    private val onCoverBytes: suspend (String) -> ByteArray?,
    private val onOpen: (LibraryBook) -> Unit,
    private val pendingUnlock: MutableState<LibraryBook?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be below items.size or this throws, so the grid's item count has to come
        // from this same list.
        val book = items[index]
        ShelfItem(
            book = book,
            chinese = chinese,
            onBookmark = LibraryBookmarkAction(onBookmark, book),
            onCoverBytes = onCoverBytes,
            onClick = LibraryOpenOrUnlockAction(book, onOpen, pendingUnlock),
        )
    }
}
