/*
 * Serializable conversation turn; vocabularyRefs and occurrences default to empty lists, so
 * decoded input may leave them out.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class ConversationTurn(
    val id: String,
    val speakerId: String,
    val text: String,
    val vocabularyRefs: List<String> = emptyList(),
    val occurrences: List<Occurrence> = emptyList()
)
