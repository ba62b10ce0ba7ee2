/*
 * Serializable record linking a question's id and text to a vocabulary id.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class ExerciseQuestion(
    val id: String,
    val text: String,
    val vocabularyId: String
)
