/*
 * Serializable chapter reference with an id, a title and a position that defaults to zero when
 * absent.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class BookChapterRef(
    val id: String,
    val title: String,
    val position: Int = 0
)
