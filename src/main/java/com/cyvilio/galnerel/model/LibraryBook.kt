package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

/**
 * One entry in the library catalogue.
 *
 * Optional fields fall back to their defaults when absent from the serialized form.
 */
@Serializable
data class LibraryBook(
    val id: String,
    val kind: String = "book",
    val title: String,
    val author: String? = null,
    val description: String? = null,
    val language: String? = null,
    val versionId: String? = null,
    /** URL of the book's cover artwork, or null when there is none. */
    val coverUrl: String? = null,
    val unlocked: Boolean = false,
    val bookmarked: Boolean = false,

    val includedWithAccount: Boolean = false,
    val redeemableWithPoints: Boolean = false,
    val redeemPoints: Int = 7,
)
