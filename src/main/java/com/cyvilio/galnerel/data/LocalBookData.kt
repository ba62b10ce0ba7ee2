/*
 * Serializable record of one local book's entry, manifest, chapters, images and optional cover,
 * read with a Json that skips unknown keys.
 */
package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.BookChapter
import com.cyvilio.galnerel.model.BookManifest
import com.cyvilio.galnerel.model.LibraryBook
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * JSON without coverPath still decodes, giving null.
 */
@Serializable
data class LocalBookData(
    val book: LibraryBook,
    val manifest: BookManifest,
    val chapters: List<BookChapter>,
    val images: Map<String, String>,
    val coverPath: String? = null,
)

/** The JSON of books stored on this device. */
internal val localBookJson = Json { ignoreUnknownKeys = true }
