/*
 * Serializable lesson record with ids, title, level and stage; completedAt is optional.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization leaves completedAt null when the input omits that field.
 */
@Serializable
data class TodayLesson(
    val id: String,
    val revisionId: String,
    val title: String,
    val level: String,
    val stage: String,
    val completedAt: String? = null
)
