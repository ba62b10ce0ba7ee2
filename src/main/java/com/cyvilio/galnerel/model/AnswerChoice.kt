/*
 * Serializable pairing of a question id with its chosen option id.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class AnswerChoice(
    val questionId: String,
    val optionId: String,
)
