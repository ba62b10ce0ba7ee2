package com.cyvilio.galnerel.listening

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilio.galnerel.study.Ink
import kotlinx.coroutines.delay

@Composable
private fun MiniPlaybackProgress(
    player: PodcastPlayer,
    mediaKey: String,
    fallbackDurationMillis: Long = 0L
) {
    val timing = rememberPlaybackTiming(player, mediaKey, fallbackDurationMillis)
    LinearProgressIndicator(
        progress = { timing.fraction },
        modifier = Modifier
            .fillMaxWidth()
            .height(3.dp),
        color = Ink.forest,
        trackColor = Ink.hairline
    )
}

@Composable
private fun PlaybackSeekBar(
    player: PodcastPlayer,
    model: ListeningViewModel,
    mediaKey: String,
    fallbackDurationMillis: Long
) {
    val timing = rememberPlaybackTiming(player, mediaKey, fallbackDurationMillis)
    // Keyed on mediaKey so a drag left unfinished on one item does not carry over to the next.
    // While it is non-null, the slider and time label follow the thumb instead of the polled
    // position.
    var draggingFraction by remember(mediaKey) { mutableStateOf<Float?>(null) }
    Spacer(Modifier.height(24.dp))
    Slider(
        value = draggingFraction ?: timing.fraction,
        onValueChange = { draggingFraction = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = timing.durationMillis > 0L,
        onValueChangeFinished = {
            val targetFraction = draggingFraction
            if (targetFraction != null) {
                // The fraction maps onto the polled duration: 0.25 of 240000 ms seeks to 60000 ms.
                player.seekTo((targetFraction * timing.durationMillis).toLong().coerceAtLeast(0L))
                // Saves the position read back from the player after the seek, not the computed
                // target.
                model.syncPlaybackPreferences(player.positionMillis())
            }
            draggingFraction = null
        }
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(
            playbackTime(draggingFraction?.let { (it * timing.durationMillis).toLong() } ?: timing.positionMillis),
            color = Ink.muted,
            fontSize = 12.sp
        )
        Text(if (timing.durationMillis > 0L) playbackTime(timing.durationMillis) else "--:--", color = Ink.muted, fontSize = 12.sp)
    }
}

@Composable
private fun rememberPlaybackTiming(
    player: PodcastPlayer,
    mediaKey: String,
    fallbackDurationMillis: Long = 0L
): PlaybackTiming {
    // Keyed on player and mediaKey so a new item starts from a fresh PlaybackTiming instead of the
    // old item's values.
    var timing by remember(player, mediaKey) { mutableStateOf(PlaybackTiming()) }
    // Restarts when the fallback duration changes. The loop ends only when this effect is
    // cancelled, which interrupts the delay.
    LaunchedEffect(player, mediaKey, fallbackDurationMillis) {
        // Polls the player twice a second; falls back to the given duration while the player reports none.
        while (true) {
            val duration = player.durationMillis().takeIf { it > 0L } ?: fallbackDurationMillis
            timing = PlaybackTiming(player.positionMillis().coerceAtLeast(0L), duration.coerceAtLeast(0L))
            delay(500)
        }
    }
    return timing
}
