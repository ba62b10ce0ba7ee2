package com.cyvilio.galnerel.data

/**
 * Private to this file, so only code in this file can create one.
 */
private data class EpubItem(
    val id: String,
    val path: String,
    val mediaType: String,
    val properties: String,
)
