package com.cyvilio.galnerel.data

import kotlinx.serialization.Serializable

/**
 * A podcast episode. [audioUrl] is what gets played; everything else is display metadata.
 *
 * [id] identifies the episode; [showId] identifies the show it belongs to.
 */
@Serializable
data class PodcastEpisode(
    val id: Long,
    val showId: Long,
    val showTitle: String,
    val title: String,
    val audioUrl: String,
    val artworkUrl: String = "",
    val description: String = "",
    val publishedAt: String = "",
    /** Total length in milliseconds, or 0 when none is known. */
    val durationMillis: Long = 0L,
)
