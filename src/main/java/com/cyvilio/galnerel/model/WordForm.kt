/*
 * Serializable label and form string pair; both fields must be present when decoding.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class WordForm(
    val label: String,
    val form: String,
)
