/*
 * Serializable tree of inline content; absent fields decode to null or an empty child list.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class BookInlineNode(
    val type: String,
    val text: String? = null,
    val children: List<BookInlineNode> = emptyList(),
    val src: String? = null,
    val alt: String? = null
)
