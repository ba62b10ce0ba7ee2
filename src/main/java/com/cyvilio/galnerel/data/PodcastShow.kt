/*
 * Serializable podcast show record: only id and title are required, and the other fields default
 * to empty text or zero.
 */
package com.cyvilio.galnerel.data

import kotlinx.serialization.Serializable

@Serializable
data class PodcastShow(
    val id: Long,
    val title: String,
    val author: String = "",
    val artworkUrl: String = "",
    val feedUrl: String = "",
    val genre: String = "",
    val description: String = "",
    val episodeCount: Int = 0,
)
