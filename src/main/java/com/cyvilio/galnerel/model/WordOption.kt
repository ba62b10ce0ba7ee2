/*
 * Holds one word option's id and text as a kotlinx-serializable value.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class WordOption(
    val optionId: String,
    val text: String
)
