/*
 * Groups senses under a part of speech; if senses is absent when decoding, it becomes an empty
 * list.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class DictionaryEntry(
    val partOfSpeech: String,
    val senses: List<DictionarySense> = emptyList()
)
