/*
 * Checks how LocalAudioLibrary groups tracks per category: a blank artist falls back to a named
 * group, a track in several playlists appears in each, and blank folders fall back to "Other
 * folders".
 */
package com.cyvilio.galnerel.listening

import org.junit.Assert.assertEquals
import org.junit.Test

class LocalAudioLibraryTest {
    private fun track(id: String, artist: String = "", album: String = "", number: Int = 0, playlists: List<String> = emptyList()) =
        LocalAudioTrack(id, "Song $id", artist, album, "", number, "", "file:///$id.mp3", playlists)

    @Test
    fun tracksGroupByTheirFieldsWithFallbacksAndTrackOrder() {
        val library = LocalAudioLibrary(
            listOf(
                track("1", artist = "beta", album = "Live", number = 2, playlists = listOf("Run", "Calm")),
                track("2", artist = "", album = "Live", number = 0),
                track("3", artist = "Alpha", album = "Live", number = 1, playlists = listOf("Run")),
            ),
        )
        assertEquals(listOf("Alpha", "beta", "Unknown artist"), library.groups(LocalAudioCategory.ARTIST).keys.toList())
        // Within album "Live", numbers 1 and 2 come first in order and the unnumbered track (0)
        // comes last.
        assertEquals(listOf("3", "1", "2"), library.groups(LocalAudioCategory.TRACK_NUMBER).getValue("Live").map { it.id })
        // Album grouping keeps the input order rather than the track numbers.
        assertEquals(listOf("1", "2", "3"), library.groups(LocalAudioCategory.ALBUM).getValue("Live").map { it.id })
        assertEquals(mapOf("Calm" to listOf("1"), "Run" to listOf("1", "3")), library.groups(LocalAudioCategory.PLAYLIST).mapValues { (_, v) -> v.map { it.id } })
        assertEquals(listOf("Other folders"), library.groups(LocalAudioCategory.FOLDER).keys.toList())
    }
}
