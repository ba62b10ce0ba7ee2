package com.cyvilio.galnerel.study

/**
 * Pronunciation, grammar and origin may be null; the other fields cannot.
 */
private data class DictionaryDisplay(
    val headwordLine: String,
    val pronunciation: String?,
    val grammar: String?,
    val origin: String?,
    val definitionLines: List<String>
)
