/*
 * Implements PodcastPlayer by turning each call into an Intent for PodcastPlaybackService, which
 * does the actual playback. Play requests go through start, which packs the source, title, show
 * and artwork extras and starts the service in the foreground on Android O and later. Pause,
 * resume, stop and seeks are sent as plain startService commands. Downloaded bytes are first
 * written to a fixed file in filesDir and passed on as a file URI. Position and duration are read
 * from static getters on the service, and play-state callbacks are registered with
 * AndroidPodcastPlaybackState.
 */
package com.cyvilio.galnerel.listening

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.cyvilio.galnerel.data.PodcastEpisode
import com.cyvilio.galnerel.data.securePodcastAudioUrl
import java.io.File

internal class AndroidPodcastPlayer(private val context: Context) : PodcastPlayer {
    /**
     * Sends a bare action, with no extras, to the playback service.
     */
    private fun command(action: String) {
        context.startService(
            Intent(context, PodcastPlaybackService::class.java).setAction(action)
        )
    }

    private fun start(source: String, title: String, show: String, artwork: String) {
        val intent = Intent(context, PodcastPlaybackService::class.java)
            .setAction("com.cyvilio.galnerel.podcast.PLAY_ITEM")
            .putExtra("source", source)
            .putExtra("title", title)
            .putExtra("show", show)
            .putExtra("artwork", artwork)
        // startForegroundService exists only from API 26 (O), so older versions fall back to
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    override fun play(url: String, downloadedAudio: ByteArray?) {
        val source = if (downloadedAudio != null) {
            // One fixed file name is reused, so each call overwrites the audio written by the
            // previous one.
            val file = File(context.filesDir, "galnerel-podcast-playback.mp3").apply {
                writeBytes(downloadedAudio)
            }
            Uri.fromFile(file).toString()
        } else url
        start(source, "Podcast", context.applicationInfo.loadLabel(context.packageManager).toString(), "")
    }

    override fun playEpisode(episode: PodcastEpisode, localLocation: String?, downloadedAudio: ByteArray?) {
        // A local location takes precedence over downloaded bytes. The remote URL is streamed
        // through securePodcastAudioUrl only when both are null.
        val source = localLocation ?: if (downloadedAudio == null) {
            securePodcastAudioUrl(episode.audioUrl)
        } else {
            // The query string is dropped before the check, so "ep.M4A?token=x" gives m4a. Any
            // other ending falls back to mp3.
            val audioExtension =
                if (
                    episode.audioUrl
                        .substringBefore('?')
                        .endsWith(".m4a", ignoreCase = true)
                ) {
                    "m4a"
                } else {
                    "mp3"
                }
            val file = File(context.filesDir, "galnerel-podcast-playback.$audioExtension")
                .apply { writeBytes(downloadedAudio) }
            Uri.fromFile(file).toString()
        }
        start(source, episode.title, episode.showTitle, episode.artworkUrl)
    }

    override fun playLocalTrack(track: LocalAudioTrack) {
        start(
            source = track.location,
            title = track.title,
            show = track.artist.ifBlank { "Local audio" },
            artwork = "",
        )
    }

    override fun pause() {
        command("com.cyvilio.galnerel.podcast.PAUSE")
    }

    override fun resume() {
        command("com.cyvilio.galnerel.podcast.RESUME")
    }

    override fun seekBy(seconds: Int) {
        // Seconds become Int milliseconds with the sign kept, so -15 sends seek_millis -15000.
        context.startService(
            Intent(context, PodcastPlaybackService::class.java)
                .setAction("com.cyvilio.galnerel.podcast.SEEK_BY")
                .putExtra("seek_millis", seconds * 1000)
        )
    }

    override fun seekTo(positionMillis: Long) {
        context.startService(
            Intent(context, PodcastPlaybackService::class.java)
                .setAction("com.cyvilio.galnerel.podcast.SEEK_TO")
                .putExtra("position_millis", positionMillis)
        )
    }

    override fun positionMillis(): Long = PodcastPlaybackService.currentPositionMillis()

    override fun durationMillis(): Long = PodcastPlaybackService.currentDurationMillis()

    override fun stop() {
        command("com.cyvilio.galnerel.podcast.STOP")
    }

    override fun setPlaybackListener(listener: ((Boolean) -> Unit)?) {
        AndroidPodcastPlaybackState.observe(listener)
    }

    /**
     * Only detaches the listener. Playback itself is not stopped here.
     */
    override fun close() {
        AndroidPodcastPlaybackState.observe(null)
    }
}
