/*
 * Carries one study date with an optional lesson, due review count, completed dates, tasks and two
 * story flags.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

/**
 * Only studyDate must be present when decoding; absent fields take their defaults, so lesson may
 * be null.
 */
@Serializable
data class TodayResponse(
    val studyDate: String,
    val lesson: TodayLesson? = null,
    val dueReviews: Int = 0,
    val completedStudyDates: List<String> = emptyList(),
    val tasks: List<DailyTask> = emptyList(),
    val unlimitedStories: Boolean = false,
    val noMoreStories: Boolean = false,
)
