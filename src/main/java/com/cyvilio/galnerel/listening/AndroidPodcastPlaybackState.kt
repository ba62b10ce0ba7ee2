/*
 * Keeps the latest podcast playing flag and a single listener, and replays the current flag
 * whenever a listener is set.
 */
package com.cyvilio.galnerel.listening

object AndroidPodcastPlaybackState {
    private var listener: ((Boolean) -> Unit)? = null
    private var playing = false

    fun publish(value: Boolean) {
        playing = value
        listener?.invoke(value)
    }

    fun observe(callback: ((Boolean) -> Unit)?) {
        listener = callback
        callback?.invoke(playing)
    }
}
