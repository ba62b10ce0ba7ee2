/*
 * Serializable pair of US and UK pronunciation strings; either key may be absent when decoding.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class PronunciationUrls(
    val us: String = "",
    val uk: String = "",
)
