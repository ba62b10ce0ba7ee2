/*
 * Draws one chapter title as a full-width, clickable text row that reports the chapter's id
 * through onChapter.
 */
package com.cyvilio.galnerel.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvilio.galnerel.model.BookChapterRef

internal class BookChapterItem(
    private val chapters: List<BookChapterRef>,
    private val onChapter: (String) -> Unit,
) {
    @Composable
    operator fun invoke(it: LazyItemScope, index: Int) {
        val ref = chapters[index]
        Text(
            ref.title,
            color = forest,
            fontSize = 17.sp,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onChapter(ref.id) }
                .background(paper)
                .padding(18.dp),
        )
    }
}
