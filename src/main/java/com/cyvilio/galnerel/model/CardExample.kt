/*
 * Serializable pair of an en string and its zh translation.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class CardExample(
    val en: String,
    /** 中文翻译 */
    val zh: String,
)
