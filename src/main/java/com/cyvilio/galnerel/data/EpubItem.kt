package com.cyvilio.galnerel.data

/**
 * One manifest item of an EPUB package document, with its path inside the archive.
 */
internal data class EpubItem(
    val id: String,
    val path: String,
    val mediaType: String,
    val properties: String,
)
