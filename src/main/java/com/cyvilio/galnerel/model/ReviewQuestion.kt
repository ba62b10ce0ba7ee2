/*
 * Serializable question holding an id, its text and a list of word options.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class ReviewQuestion(
    val id: String,
    val text: String,
    val options: List<WordOption>,
)
