/*
 * Serializable record of one answered question: the chosen option, whether it was correct, and the
 * expected answer.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The explanation stays a raw JsonElement, so any JSON shape decodes, and it may be omitted
 * entirely.
 */
@Serializable
data class QuestionResult(
    val questionId: String,
    val optionId: String,
    val correct: Boolean,
    val correctAnswer: String,
    val explanation: JsonElement? = null,
)
