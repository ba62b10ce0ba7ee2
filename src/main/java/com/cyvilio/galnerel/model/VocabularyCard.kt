/*
 * An immutable serializable record for one vocabulary card, holding an expression, its definition,
 * optional sense and pronunciation fields, and lists of related material.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

/**
 * Only id, expression and definition must appear when decoding, and absent properties take their
 * defaults.
 */
@Serializable
data class VocabularyCard(
    val id: String,
    val expression: String,
    val definition: Definition,
    val senseId: String? = null,
    val senseRevisionId: String? = null,
    val partOfSpeech: String? = null,
    val ipa: String? = null,
    val examples: List<CardExample> = emptyList(),
    val audio: List<CardAudio> = emptyList(),
    val wordForms: List<WordForm> = emptyList(),
    val collocations: List<Collocation> = emptyList(),
    val synonyms: List<String> = emptyList(),
    val antonyms: List<String> = emptyList(),
    val roots: List<String> = emptyList()
)
