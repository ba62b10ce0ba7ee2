/*
 * Holds one word's dictionary entry as an immutable record that kotlinx.serialization can encode
 * and decode, covering pronunciation, grammar, usage and related words.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

/**
 * When decoding, only word and englishDefinition must be present. Each other field falls back to
 * its default when absent: an empty string or list, null for chineseMeaning, or a new
 * PronunciationUrls().
 */
@Serializable
data class WordDetails(
    val word: String,
    val cefrLevel: String = "",
    val ipa: String = "",
    val pronunciation: String = "",
    val pronunciationUrl: String = "",
    val pronunciationUrls: PronunciationUrls = PronunciationUrls(),
    val partOfSpeech: String = "",
    val englishDefinition: String,
    val chineseMeaning: String? = null,
    val usageNotes: List<String> = emptyList(),
    val grammaticalPatterns: List<String> = emptyList(),
    val registerLabels: List<String> = emptyList(),
    val countability: String = "",
    val transitivity: String = "",
    val commonlyConfusedWords: List<String> = emptyList(),
    val wordForms: List<String> = emptyList(),
    val collocations: List<String> = emptyList(),
    val examples: List<String> = emptyList(),
    val synonyms: List<String> = emptyList(),
    val antonyms: List<String> = emptyList(),
    val wordFamily: List<String> = emptyList()
)
