/*
 * Holds one story's full detail as a serializable value, bundling its conversation with optional
 * background, vocabulary and exercises.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input, but decoding fails if id, revisionId,
 * title, level, language or conversation is absent.
 */
@Serializable
data class StoryDetail(
    val id: String,
    val revisionId: String,
    val title: String,
    val level: String,
    val language: String,
    val description: String? = null,
    val background: StoryBackground? = null,
    val estimatedMinutes: Int? = null,
    val conversation: Conversation,
    val vocabulary: List<VocabularyCard> = emptyList(),
    val exercises: List<ExerciseSummary> = emptyList(),
)
