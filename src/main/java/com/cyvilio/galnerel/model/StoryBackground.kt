package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

/** A story's background note, in English and in Chinese. */
@Serializable
data class StoryBackground(
    val en: String = "",
    val zh: String = "",
)
