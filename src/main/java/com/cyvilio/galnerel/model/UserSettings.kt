/*
 * Serializable settings; missing fields decode to the defaults B1, UTC and an empty display map.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class UserSettings(
    val cefrLevel: String = "B1",
    val studyTimezone: String = "UTC",
    val display: Map<String, JsonElement> = emptyMap(),
)
