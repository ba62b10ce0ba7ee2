/*
 * Serializable outcome of one item review: correctness, optional correct answer (null when
 * absent), next due time, stage and progress revision.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class ReviewResult(
    val reviewItemId: String,
    val correct: Boolean,
    val mode: String,
    val correctAnswer: String? = null,
    val nextDueAt: String,
    val stage: Int,
    val progressRevision: Int,
)
