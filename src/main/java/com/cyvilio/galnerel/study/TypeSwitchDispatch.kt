package com.cyvilio.galnerel.study

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.Objects

object TypeSwitchDispatch {
    /**
     * Returns the first case, starting at [restartIndex], that [value] matches:
     * 0 for [JsonObject], 1 for [JsonPrimitive]; -1 for null and -2 when nothing matches.
     */
    @JvmStatic
    fun switchDispatch(value: Any?, restartIndex: Int): Int {
        // Throws IndexOutOfBoundsException unless restartIndex is 0, 1 or 2; with 2, any non-null
        // value yields -2.
        Objects.checkIndex(restartIndex, 3)
        if (value == null) return -1
        if (restartIndex == 0 && value is JsonObject) return 0
        if (restartIndex <= 1 && value is JsonPrimitive) return 1
        return -2
    }
}
