/*
 * Serializable review entry pairing a card with its due time, mode and an optional question that
 * may be absent.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class ReviewItem(
    val reviewItemId: String,
    val progressRevision: Int,
    val dueAt: String,
    val card: VocabularyCard,
    val mode: String,
    val question: ReviewQuestion? = null,
)
