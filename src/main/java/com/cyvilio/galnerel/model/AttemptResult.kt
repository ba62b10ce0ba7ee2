/*
 * Holds one completed attempt's score, maximum score, completion time and per-question results as
 * serializable data.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

/**
 * The generated serializer needs QuestionResult to be serializable too.
 */
@Serializable
data class AttemptResult(
    val attemptId: String,
    val revisionId: String,
    val exerciseId: String,
    val score: Int,
    val maxScore: Int,
    val completedAt: String,
    val questions: List<QuestionResult>,
)
