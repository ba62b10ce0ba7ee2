/*
 * One sense: a required definition and an optional example that is null when absent.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class DictionarySense(
    val definition: String,
    val example: String? = null
)
