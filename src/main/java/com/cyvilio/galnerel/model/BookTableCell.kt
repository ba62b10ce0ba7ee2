/*
 * Serializable table cell holding inline nodes and a header flag.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

/**
 * An empty JSON object decodes to a non-header cell with no children.
 */
@Serializable
data class BookTableCell(
    val header: Boolean = false,
    val children: List<BookInlineNode> = emptyList(),
)
