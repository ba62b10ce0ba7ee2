package com.cyvilio.galnerel.listening

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilio.galnerel.data.PodcastEpisode
import com.cyvilio.galnerel.study.Ink

// Content of a single podcast episode row: artwork, title, date, and the save,
// download and play controls.
@Composable
private fun EpisodeRowContent(
    model: ListeningViewModel,
    episode: PodcastEpisode,
    useChinese: Boolean,
    state: ListeningState,
    player: PodcastPlayer,
    onDownloadedClick: (PodcastEpisode) -> Unit
) {
    // Remembered so the click lambda keeps its identity across recompositions until the model or
    // episode changes.
    val openEpisode = remember(model, episode) { { model.openEpisode(episode) } }
    Row(Modifier.fillMaxWidth().clickable(onClick = openEpisode), verticalAlignment = Alignment.CenterVertically) {
        PodcastArtwork(episode.artworkUrl, episode.title, Modifier.size(64.dp))
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(episode.title, color = Ink.navy, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Keeps at most the first 10 characters; shorter values are shown whole.
                Text(episode.publishedAt.take(10), Modifier.weight(1f), color = Ink.muted, fontSize = 11.sp)
                Text(if (useChinese) "详情 ›" else "Details ›", color = Ink.blue, fontSize = 12.sp)
            }
        }
        // Top alignment keeps the buttons level when the download column grows to show its status.
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Matched by id, so a different instance of the same episode still counts as saved.
            val isSaved = state.saved.any { it.id == episode.id }
            val toggleSave = remember(model, episode) { { model.toggleSave(episode) } }
            IconButton(toggleSave, Modifier.size(48.dp)) {
                Icon(
                    listeningIcon(if (isSaved) ListeningIcon.SavedFilled else ListeningIcon.Saved),
                    if (isSaved) {
                        if (useChinese) "取消保存" else "Remove saved episode"
                    } else {
                        if (useChinese) "保存单集" else "Save episode"
                    },
                    Modifier.size(24.dp),
                    tint = if (isSaved) Ink.forest else Ink.muted
                )
            }
            // Null means no download is running; a value shows the status text below and disables
            // the button.
            val progress = state.downloadProgress[episode.id]
            val isDownloaded = state.downloaded.any { it.id == episode.id }
            // Fixed width gives the status text room under the button.
            Column(Modifier.width(96.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // isDownloaded is a key so the lambda is rebuilt when the download state flips;
                // without it a stale capture would take the wrong branch. Downloaded episodes go
                // to onDownloadedClick instead of model.toggleDownload.
                val toggleDownload = remember(isDownloaded, onDownloadedClick, episode, model) {
                    { if (isDownloaded) onDownloadedClick(episode) else model.toggleDownload(episode) }
                }
                // Disabled while a download is in progress.
                IconButton(toggleDownload, Modifier.size(48.dp), enabled = progress == null) {
                    Icon(
                        listeningIcon(if (isDownloaded) ListeningIcon.Downloaded else ListeningIcon.Downloads),
                        if (isDownloaded) {
                            if (useChinese) "删除已下载单集" else "Remove downloaded episode"
                        } else {
                            if (useChinese) "下载单集" else "Download episode"
                        },
                        Modifier.size(24.dp),
                        tint = if (isDownloaded) Ink.forest else Ink.muted
                    )
                }
                progress?.let { DownloadStatus(it, useChinese, Modifier.fillMaxWidth()) }
            }
            // Shows Pause only when this episode is the current one and is playing; a paused
            // current episode shows Play.
            val isPlayingThis = state.playingEpisode?.id == episode.id && state.isPlaying
            val toggleEpisodePlayback = remember(model, episode, player) { { model.togglePlayback(episode, player) } }
            IconButton(toggleEpisodePlayback, Modifier.size(48.dp)) {
                Icon(
                    listeningIcon(if (isPlayingThis) ListeningIcon.Pause else ListeningIcon.Play),
                    if (isPlayingThis) {
                        if (useChinese) "暂停" else "Pause"
                    } else {
                        if (useChinese) "播放" else "Play"
                    },
                    Modifier.size(24.dp),
                    tint = Ink.forest
                )
            }
        }
    }
}
