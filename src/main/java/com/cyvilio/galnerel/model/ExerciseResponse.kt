/*
 * Serializable exercise payload: ids, a conversation, word options and questions.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

/**
 * Only instructions may be absent when decoding; it defaults to null.
 */
@Serializable
data class ExerciseResponse(
    val unitId: String,
    val revisionId: String,
    val exerciseId: String,
    val mode: String,
    val conversation: Conversation,
    val instructions: String? = null,
    val options: List<WordOption>,
    val questions: List<ExerciseQuestion>
)
