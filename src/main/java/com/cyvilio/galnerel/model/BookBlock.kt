/*
 * One block of book content as serializable data; unused optional fields default to null or empty.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from input and still deserialize.
 */
@Serializable
data class BookBlock(
    val id: String,
    val type: String,
    val level: Int? = null,
    val text: String? = null,
    val children: List<BookInlineNode> = emptyList(),
    val src: String? = null,
    val alt: String? = null,
    val rows: List<List<BookTableCell>> = emptyList()
)
