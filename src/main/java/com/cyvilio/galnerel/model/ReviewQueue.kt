/*
 * Serializable wrapper for review items; an absent items field decodes to an empty list.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class ReviewQueue(
    val items: List<ReviewItem> = emptyList(),
)
