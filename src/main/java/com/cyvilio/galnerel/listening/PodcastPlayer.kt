/*
 * Defines the playback contract; the convenience methods all funnel into play, so an
 * implementation only has to supply the abstract methods. Duration defaults to zero, the listener
 * setter to a no-op, and close to stop.
 */
package com.cyvilio.galnerel.listening

import com.cyvilio.galnerel.data.PodcastEpisode
import com.cyvilio.galnerel.data.securePodcastAudioUrl

interface PodcastPlayer {
    fun play(
        url: String,
        downloadedAudio: ByteArray?,
    )

    fun playLocal(location: String) = play(location, downloadedAudio = null)

    fun playLocalTrack(track: LocalAudioTrack) = playLocal(track.location)

    fun playEpisode(
        episode: PodcastEpisode,
        localLocation: String?,
        downloadedAudio: ByteArray?,
    ) {
        // A local location wins, and any downloaded bytes are then ignored; otherwise the episode
        // URL goes through securePodcastAudioUrl before playing.
        if (localLocation != null) playLocal(localLocation) else play(securePodcastAudioUrl(episode.audioUrl), downloadedAudio)
    }

    fun pause()

    fun resume()

    fun stop()

    fun seekBy(seconds: Int)

    fun seekTo(positionMillis: Long)

    fun positionMillis(): Long

    fun durationMillis(): Long = 0L

    fun setPlaybackListener(listener: ((Boolean) -> Unit)?) = Unit

    fun close() = stop()
}
