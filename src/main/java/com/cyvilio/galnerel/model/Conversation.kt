package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

/**
 * A conversation script with its participants and turns.
 */
@Serializable
data class Conversation(
    val id: String,
    val participants: List<Participant> = emptyList(),
    val turns: List<ConversationTurn> = emptyList()
)
