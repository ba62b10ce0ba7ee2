/*
 * Serializable settings update: cefrLevel and studyTimezone are required, while display maps keys
 * to arbitrary JSON values and defaults to empty.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SettingsPatch(
    val cefrLevel: String,
    val studyTimezone: String,
    val display: Map<String, JsonElement> = emptyMap(),
)
