/*
 * Serializable value pairing a participant id with a name.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class Participant(
    val id: String,
    val name: String
)
