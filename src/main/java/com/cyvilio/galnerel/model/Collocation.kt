package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

/**
 * Represents a collocation in English with an optional Chinese translation.
 */
@Serializable
data class Collocation(
    val en: String,
    val zh: String? = null
)
