/*
 * Pairs a playback position with a duration and derives progress clamped to 0..1, giving 0 when
 * the duration is not positive.
 */
package com.cyvilio.galnerel.listening

internal data class PlaybackTiming(
    val positionMillis: Long = 0L,
    val durationMillis: Long = 0L,
) {
    val fraction: Float
        get() = if (durationMillis > 0) {
            (positionMillis.toFloat() / durationMillis.toFloat()).coerceIn(0f, 1f)
        } else {
            0f
        }
}
