/*
 * Three outcomes: Found carries a definition and image strings, while Missing and NotInstalled
 * carry nothing.
 */
package com.cyvilio.galnerel.study

sealed interface DictionaryResult {
    data class Found(
        val definition: String,
        val images: List<String>
    ) : DictionaryResult

    data object Missing : DictionaryResult
    data object NotInstalled : DictionaryResult
}
