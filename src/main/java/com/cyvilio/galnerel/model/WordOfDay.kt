/*
 * Holds a featured word, its publication and link strings, and optional dictionary details,
 * serializable with kotlinx.serialization.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

/**
 * Decoding requires the first five properties; the others may be absent and default to null or
 * empty lists.
 */
@Serializable
data class WordOfDay(
    val word: String,
    val publishedAt: String,
    val sourceUrl: String,
    val feedItemUrl: String,
    val summary: String,
    val featuredPartOfSpeech: String? = null,
    val featuredDefinitions: List<String> = emptyList(),
    val featuredEntries: List<DictionaryEntry> = emptyList(),
    val note: String? = null,
    val pronunciations: List<String> = emptyList(),
    val etymology: String? = null,
    val entries: List<DictionaryEntry> = emptyList(),
    val synonyms: List<String> = emptyList(),
    val antonyms: List<String> = emptyList(),
    val usageNotes: String? = null
)
