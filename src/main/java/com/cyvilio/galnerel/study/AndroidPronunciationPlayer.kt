/*
 * Plays a URL with one MediaPlayer at a time, releasing any earlier player first; playback starts
 * once asynchronous preparation finishes.
 */
package com.cyvilio.galnerel.study

import android.media.MediaPlayer

internal class AndroidPronunciationPlayer : PronunciationPlayer {
    private var player: MediaPlayer? = null

    override fun play(url: String) {
        stop()
        val nextPlayer = MediaPlayer()
        player = nextPlayer
        try {
            nextPlayer.setDataSource(url)
            nextPlayer.setOnPreparedListener { it.start() }
            nextPlayer.setOnCompletionListener {
                // The identity check stops an older player's callback from clearing a newer one.
                if (player === it) player = null
                it.release()
            }
            nextPlayer.setOnErrorListener { mediaPlayer, _, _ ->
                if (player === mediaPlayer) player = null
                mediaPlayer.release()
                // Returning true marks the error handled, so no completion callback follows.
                true
            }
            nextPlayer.prepareAsync()
        } catch (exception: Exception) {
            stop()
            throw exception
        }
    }

    override fun stop() {
        player?.let {
            player = null
            it.release()
        }
    }
}
