/*
 * Serializable value linking a vocabulary id to start and end positions.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class Occurrence(
    val vocabularyId: String,
    val start: Int,
    val end: Int
)
