/*
 * Serializable reading-progress payload; when blockId and offset are not passed to the
 * constructor, they default to null and 0.0.
 */
package com.cyvilio.galnerel.data

import kotlinx.serialization.Serializable

@Serializable
internal data class SaveBookProgressRequest(
    val versionId: String,
    val chapterId: String,
    val blockId: String? = null,
    val offset: Double = 0.0,
    val overallProgress: Double,
    val baseRevision: Int,
)
