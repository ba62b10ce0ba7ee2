package com.cyvilio.galnerel.listening

/** Audio file stored on this device. Playlists default to an empty list. */
data class LocalAudioTrack(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val genre: String,
    val trackNumber: Int,
    val folder: String,
    val location: String,
    val playlists: List<String> = emptyList(),
)
