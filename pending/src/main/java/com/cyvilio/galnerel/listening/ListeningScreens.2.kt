package com.cyvilio.galnerel.listening

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilio.galnerel.study.Ink

@Composable
private fun ListeningPlayerScreen(
    state: ListeningState,
    viewModel: ListeningViewModel,
    player: PodcastPlayer,
    chinese: Boolean,
    wide: Boolean,
) {
    val episode = state.playingEpisode
    val localTrack = state.localPlayingTrack
    // At least one source must be set; when both are, the episode wins for title, artist, artwork,
    // key and controls.
    if (episode == null && localTrack == null) {
        EmptyListening(if (chinese) "\u6ca1\u6709\u6b63\u5728\u64ad\u653e\u7684\u97f3\u9891\u3002" else "Nothing is playing.")
        return
    }
    // The empty-string fallbacks are only reached by the null checks above, never shown for a
    // playing item.
    val title = episode?.title ?: localTrack?.title ?: ""
    val artist = episode?.showTitle ?: localTrack?.artist ?: ""
    // Podcast episodes and local tracks keep separate playback flags.
    val playing = if (episode != null) state.isPlaying else state.localIsPlaying

    Spacer(Modifier.height(24.dp))
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        if (episode != null) {
            PodcastArtwork(episode.artworkUrl, title, Modifier.size(if (wide) 280.dp else 240.dp))
        } else {
            // Same size as the artwork so the layout does not shift between episodes and local
            // tracks.
            Box(
                modifier = Modifier
                    .size(if (wide) 280.dp else 240.dp)
                    .background(Ink.mist, RoundedCornerShape(20.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    listeningIcon(ListeningIcon.Local),
                    contentDescription = null,
                    modifier = Modifier.size(90.dp),
                    tint = Ink.forest,
                )
            }
        }
    }
    Spacer(Modifier.height(28.dp))
    Text(
        title,
        modifier = Modifier.fillMaxWidth(),
        color = Ink.navy,
        fontSize = 26.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Serif,
        textAlign = TextAlign.Center,
    )
    // A blank artist, including the empty fallback, shows the local-audio label; an episode with a
    // blank showTitle gets that label too.
    Text(
        artist.ifBlank { if (chinese) "\u672c\u5730\u97f3\u9891" else "Local audio" },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        color = Ink.muted,
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
    )
    // The album line is shown only for local tracks with a non-blank album.
    localTrack?.album?.takeIf { it.isNotBlank() }?.let { album ->
        Text(
            album,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            color = Ink.muted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
    // Key that resets the seek bar whenever a different item starts playing.
    val playbackKey = episode?.let { "episode:${it.id}" } ?: "local:${localTrack?.id}"
    // The "episode:" and "local:" prefixes keep an episode and a local track with equal ids from
    // sharing a key. Local tracks always pass 0L as duration.
    PlaybackSeekBar(player, viewModel, playbackKey, episode?.durationMillis ?: 0L)
    Spacer(Modifier.height(32.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A negative offset skips backward; the labels present it as 15 seconds.
        OutlinedButton(onClick = { viewModel.skipBy(-15, player) }) {
            Text(if (chinese) "\u540e\u9000 15 \u79d2" else "\u21b6 15s", color = Ink.forest)
        }
        // Sends the toggle to whichever source is active, with the same episode-first precedence
        // as the display.
        Button(
            onClick = {
                if (episode != null) {
                    viewModel.togglePlayback(episode, player)
                } else if (localTrack != null) {
                    viewModel.toggleLocalPlayback(localTrack, player)
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = Ink.forest, contentColor = Ink.paper),
        ) {
            Icon(
                listeningIcon(if (playing) ListeningIcon.Pause else ListeningIcon.Play),
                contentDescription = if (playing) {
                    if (chinese) "\u6682\u505c" else "Pause"
                } else {
                    if (chinese) "\u64ad\u653e" else "Play"
                },
                modifier = Modifier.size(25.dp),
            )
        }
        OutlinedButton(onClick = { viewModel.skipBy(15, player) }) {
            Text(if (chinese) "\u524d\u8fdb 15 \u79d2" else "15s \u21b7", color = Ink.forest)
        }
    }
    Spacer(Modifier.height(32.dp))
}
