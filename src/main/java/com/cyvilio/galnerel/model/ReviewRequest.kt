/*
 * Serializable review request carrying a progress revision and idempotency key, with optional
 * option and rating defaulting to null.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class ReviewRequest(
    val progressRevision: Int,
    val idempotencyKey: String,
    val optionId: String? = null,
    val rating: String? = null,
)
