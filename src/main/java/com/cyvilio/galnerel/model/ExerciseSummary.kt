/*
 * Holds an exercise's id and type; kotlinx.serialization requires both fields when decoding.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class ExerciseSummary(
    val id: String,
    val type: String,
)
