/*
 * Serializable daily task; only description is optional and defaults to null, so decoding needs
 * every other field.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class DailyTask(
    val studyDate: String,
    val id: String,
    val revisionId: String,
    val title: String,
    val description: String? = null,
    val level: String
)
