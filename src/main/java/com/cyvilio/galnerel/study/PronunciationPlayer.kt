package com.cyvilio.galnerel.study

/** Plays pronunciation audio. */
interface PronunciationPlayer {
    /** Starts playing [url]. */
    fun play(url: String)
    /**
     * Called by PlayerDisposable when its Compose effect is disposed.
     */
    fun stop()
}
