/*
 * Serializable pairing of a chapter identifier, a version identifier and a revision number.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys are snake_case; a missing revision decodes as 0.
 */
@Serializable
data class BookProgress(
    @SerialName("chapter_id")
    val chapterId: String,
    @SerialName("version_id")
    val versionId: String,
    val revision: Int = 0,
)
