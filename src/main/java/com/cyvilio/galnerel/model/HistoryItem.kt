/*
 * Serializable record linking a story revision and exercise to a score; SerialName maps snake_case
 * JSON keys.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HistoryItem(
    val id: String,
    @SerialName("story_revision_id") val storyRevisionId: String,
    @SerialName("story_id") val storyId: String,
    val title: String,
    @SerialName("exercise_id") val exerciseId: String,
    val score: Int,
    @SerialName("max_score") val maxScore: Int,
    @SerialName("completed_at") val completedAt: String,
)
