/*
 * Serializable payload carrying a revision id, an idempotency key and answer choices.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class AttemptRequest(
    val revisionId: String,
    val idempotencyKey: String,
    val answers: List<AnswerChoice>,
)
