/*
 * Serializable wrapper whose wordOfDay decodes to null when the field is absent.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class WordOfDayResponse(
    val wordOfDay: WordOfDay? = null,
)
