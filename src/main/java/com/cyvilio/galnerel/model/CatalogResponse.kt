/*
 * Serializable page of StorySummary items; when decoding, absent fields default to an empty list
 * and a null nextCursor.
 */
package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

@Serializable
data class CatalogResponse(
    val items: List<StorySummary> = emptyList(),
    val nextCursor: String? = null,
)
