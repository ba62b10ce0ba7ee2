package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

/**
 * One row in the story library.
 *
 * The `(id, revisionId)` pair identifies a specific version of a story.
 */
@Serializable
data class StorySummary(
    val id: String,
    /** Content version of the story. */
    val revisionId: String,
    val title: String,
    val description: String? = null,
    /** Level label, kept as a plain string. */
    val level: String,
    /** Category label. */
    val category: String? = null,
    val publishedAt: String? = null,
)
