/*
 * Holds one definition as two required strings, en and zh, both needed when decoding.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class Definition(
    val en: String,
    val zh: String
)
