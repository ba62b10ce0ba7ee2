package com.cyvilio.galnerel.listening

/** Local files found on the user's device, plus whether optional folder and playlist data was available. */
data class LocalAudioLibrary(
    val tracks: List<LocalAudioTrack> = emptyList(),
    val foldersAvailable: Boolean = true,
    val playlistsAvailable: Boolean = true,
    val message: String? = null,
)
