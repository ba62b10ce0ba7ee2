/*
 * Serializable manifest for one book version; a missing chapter list decodes as empty.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class BookManifest(
    val publicationId: String,
    val versionId: String,
    val title: String,
    val chapters: List<BookChapterRef> = emptyList()
)
