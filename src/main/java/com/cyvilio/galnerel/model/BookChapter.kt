/*
 * Serializable chapter holding an id, a title and its blocks, which default to an empty list.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class BookChapter(
    val chapterId: String,
    val title: String,
    val blocks: List<BookBlock> = emptyList()
)
