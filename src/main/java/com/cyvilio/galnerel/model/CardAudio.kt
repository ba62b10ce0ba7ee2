/*
 * Serializable pairing of an accent string with a mediaId string.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class CardAudio(
    val accent: String,
    val mediaId: String,
)
