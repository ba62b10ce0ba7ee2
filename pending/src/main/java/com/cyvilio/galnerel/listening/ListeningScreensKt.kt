package com.cyvilio.galnerel.listening

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilio.galnerel.data.PodcastEpisode
import com.cyvilio.galnerel.study.Ink
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

private val categories = listOf("News", "Education", "Technology", "Business", "Science", "History", "Arts", "Comedy", "Health & Fitness", "Society & Culture", "Sports", "True Crime")

@Composable
fun ListeningScreen(viewModel: ListeningViewModel, player: PodcastPlayer, chinese: Boolean, modifier: Modifier = Modifier) {
    val state by viewModel.state.collectAsState()

    val scanner: LocalAudioScanner = rememberLocalAudioScanner()

    // Holds the library that the scanner returned, null = no scan result yet.
    var localLibrary by remember { mutableStateOf<LocalAudioLibrary?>(null) }
    var localScanError by remember { mutableStateOf<String?>(null) }
    // Incrementing this key forces a fresh scan.
    var localScanGeneration by remember { mutableStateOf(0) }
    var lastScannedGeneration by remember { mutableStateOf(-1) }

    var search by remember { mutableStateOf("") }
    var episode by remember { mutableStateOf<PodcastEpisode?>(null) }

    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(viewModel) { viewModel.start() }
    LaunchedEffect(viewModel, chinese) {
        // collectLatest cancels the snackbar still showing when a newer notice arrives. Keying on
        // chinese restarts collection so later notices use the current language.
        viewModel.notices.collectLatest { snackbar.showListeningNotice(chinese, it) }
    }
    // Seeds the search field from the view model's query each time the Search page is entered.
    LaunchedEffect(state.page) { if (state.page == ListeningPage.SEARCH) search = state.query }

    // Trigger a scan whenever the Local tab is opened, or when localScanGeneration changes.
    LaunchedEffect(state.page, localScanGeneration) {
        if (state.page != ListeningPage.LOCAL) return@LaunchedEffect
        // A finished scan is not repeated when the Local tab is reopened; only a change of
        // localScanGeneration through onRescan starts a new one.
        if (lastScannedGeneration == localScanGeneration) return@LaunchedEffect
        localScanError = null
        // Clearing the old library first makes LocalScreen show the no-result state while the new
        // scan runs, rather than stale tracks.
        localLibrary = null
        try {
            localLibrary = scanner.scan()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Some exceptions carry no message, so a fixed text keeps the error state non-null.
            localScanError = e.message ?: "Could not scan local audio"
        }
        // Recorded only after the scan ends, whether it succeeded or failed, so a failed scan is
        // not retried until onRescan is called.
        lastScannedGeneration = localScanGeneration
    }

    Column(modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.weight(1f)) {
            when (state.page) {
                ListeningPage.HOME -> ListeningHome(state, chinese, Modifier.fillMaxSize(), onSearch = viewModel::search, onCategory = viewModel::openCategory, onTrending = viewModel::openTrending, onSaved = viewModel::openSaved, onShow = viewModel::openShow)
                ListeningPage.SEARCH -> SearchScreen(state, chinese, search, { search = it }, viewModel::search, viewModel::openShow, Modifier.fillMaxSize())
                ListeningPage.CATEGORY -> CategoryScreen(chinese, viewModel::back, state.query, state.categoryShows, viewModel::openShow, Modifier.fillMaxSize())
                ListeningPage.SHOW -> ShowScreen(state, chinese, viewModel, player, { localPlayingTrack ->
                    localPlayingTrack?.let { viewModel.playLocalTrack(it, player) }
                }, Modifier.fillMaxSize())
                ListeningPage.PLAYER -> PlayerScreen(viewModel, player, {}, {}, Modifier.fillMaxSize())
                ListeningPage.LOCAL -> LocalScreen(
                    library = localLibrary,
                    chinese = chinese,
                    error = localScanError,
                    onBack = viewModel::setPage,
                    onTrack = { track ->
                        localLibrary?.let { library ->
                            viewModel.playLocalTrack(
                                track = track,
                                player = player,
                                queue = library.allTracks,
                                cover = library.albums.firstOrNull { group -> group.items.any { item -> item.track == track } }?.coverBytes,
                            )
                        }
                    },
                    onRescan = { localScanGeneration++ },
                )
                ListeningPage.FOLLOWING -> PlaceholderScreen(
                    title = if (chinese) "\u5df2\u5173\u6ce8" else "Following",
                    body = if (chinese) "\u8bf7\u8054\u7cfb\u9879\u76ee\u8d1f\u8d23\u4eba\u3002" else "Please contact the project owner.",
                    chinese = chinese,
                    onBack = viewModel::setPage,
                    modifier = Modifier.fillMaxSize(),
                )
                ListeningPage.PAYWALL -> PlaceholderScreen(
                    title = if (chinese) "\u4f1a\u5458" else "Membership",
                    body = if (chinese) "\u8bf7\u8054\u7cfb\u9879\u76ee\u8d1f\u8d23\u4eba\u3002" else "Please contact the project owner.",
                    chinese = chinese,
                    onBack = viewModel::setPage,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        // Both mini bars are hidden on the player page. If an episode and a local track are both
        // set, both bars show.
        if (state.page != ListeningPage.PLAYER) {
            state.playingEpisode?.let { playingEpisode ->
                Column(Modifier.fillMaxWidth().background(Ink.mist)) {
                    Row(Modifier.fillMaxWidth().clickable { viewModel.openPlayer() }.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        PodcastArtwork(
                            artworkUrl = playingEpisode.artworkUrl,
                            title = playingEpisode.title,
                            modifier = Modifier.size(42.dp),
                        )
                        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                            Text(
                                playingEpisode.title,
                                color = Ink.navy,
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            Text(
                                playingEpisode.showTitle,
                                color = Ink.muted,
                                fontSize = 11.sp,
                                maxLines = 1,
                            )
                        }
                        Text(if (state.isPlaying) "\u2161" else "\u25B6", Modifier.clickable { viewModel.togglePlayback(playingEpisode, player) }.padding(12.dp), color = Ink.forest, fontSize = 20.sp)
                    }
                    // The prefix keeps an episode id and a local track id from forming the same
                    // key. A new key restarts the progress polling.
                    MiniPlaybackProgress(player, "episode:${playingEpisode.id}", playingEpisode.durationMillis)
                }
            }
        }
        if (state.page != ListeningPage.PLAYER) {
            state.localPlayingTrack?.let { localPlayingTrack ->
                Column(Modifier.fillMaxWidth().background(Ink.mist)) {
                    Row(Modifier.fillMaxWidth().clickable { viewModel.openPlayer() }.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            listeningIcon(ListeningIcon.Local),
                            contentDescription = null,
                            modifier = Modifier.size(42.dp),
                            tint = Ink.forest,
                        )
                        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                            Text(
                                localPlayingTrack.title,
                                color = Ink.navy,
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            Text(
                                localPlayingTrack.artist.ifBlank { if (chinese) "\u672c\u5730\u97f3\u9891" else "Local audio" },
                                color = Ink.muted,
                                fontSize = 11.sp,
                                maxLines = 1,
                            )
                        }
                        Text(if (state.localIsPlaying) "\u2161" else "\u25B6", Modifier.clickable { viewModel.toggleLocalPlayback(localPlayingTrack, player) }.padding(12.dp), color = Ink.forest, fontSize = 20.sp)
                    }
                    // No duration is passed, so progress relies only on what the player reports.
                    MiniPlaybackProgress(player, "local:${localPlayingTrack.id}")
                }
            }
        }
    }
    // This dialog appears only while episode holds an episode, and every button clears it.
    episode?.let { pending ->
        AlertDialog(
            onDismissRequest = { episode = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.removeEpisode(pending, player)
                    episode = null
                }) { Text(if (chinese) "\u5220\u9664" else "Delete", color = Ink.red) }
            },
            dismissButton = {
                TextButton(onClick = { episode = null }) {
                    Text(if (chinese) "\u53d6\u6d88" else "Cancel")
                }
            },
            title = {
                Text(
                    if (chinese) "\u5220\u9664\u5df2\u4e0b\u8f7d\u5355\u96c6\uff1f" else "Delete downloaded episode?",
                )
            },
            text = {
                Text(
                    if (chinese) {
                        "\u5c06\u4ece\u6b64\u8bbe\u5907\u5220\u9664\u300a${pending.title}\u300b\u7684\u97f3\u9891\u6587\u4ef6\u3002\u4ee5\u540e\u53ef\u4ee5\u91cd\u65b0\u4e0b\u8f7d\u3002"
                    } else {
                        "The audio file for \u201C${pending.title}\u201D will be deleted from this device. You can download it again later."
                    },
                )
            },
        )
    }
    // Confirm is disabled while the view model is busy. Dismissing the dialog cancels the pending
    // online playback.
    state.pendingOnlineEpisode?.let { pending ->
        AlertDialog(
            onDismissRequest = viewModel::cancelOnlinePlayback,
            confirmButton = {
                TextButton(
                    onClick = { viewModel.confirmOnlinePlayback(player) },
                    enabled = !state.busy,
                ) {
                    Text(if (chinese) "\u786e\u8ba4" else "Confirm", color = Ink.forest)
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::cancelOnlinePlayback) {
                    Text(if (chinese) "\u53d6\u6d88" else "Cancel")
                }
            },
            title = {
                Text(if (chinese) "\u5728\u7ebf\u64ad\u653e\u5355\u96c6\uff1f" else "Play episode online?")
            },
            text = {
                Text(
                    if (chinese) {
                        "\u300a${pending.title}\u300b\u5c1a\u672a\u4e0b\u8f7d\u3002\u5728\u7ebf\u64ad\u653e\u4f1a\u4f7f\u7528\u7f51\u7edc\u6d41\u91cf\uff0c\u786e\u5b9a\u7ee7\u7eed\u5417\uff1f"
                    } else {
                        "\u201C${pending.title}\u201D is not downloaded. Playing it online will use data. Continue?"
                    },
                )
            },
        )
    }
}

/** Shows a listening notice as a snackbar; failures stay longer and can be dismissed. */
private suspend fun SnackbarHostState.showListeningNotice(
    chinese: Boolean,
    notice: ListeningNotice,
) {
    val message = listeningNoticeText(
        notice,
        ListeningText(chinese),
    )
    // Failures stay on screen longer and get a dismiss action. Other notices disappear quickly.
    if (notice is ListeningNotice.Failed) {
        showSnackbar(
            message = message,
            withDismissAction = true,
            duration = SnackbarDuration.Long,
        )
    } else {
        showSnackbar(
            message = message,
            duration = SnackbarDuration.Short,
        )
    }
}

@Composable
private fun MiniPlaybackProgress(
    player: PodcastPlayer,
    sourceKey: String,
    durationMillis: Long = 0L,
) {
    // The state starts as null until the first position arrives, and polling restarts whenever the
    // player or sourceKey changes.
    val position by produceState<PlaybackPosition?>(
        initialValue = null,
        player,
        sourceKey,
    ) {
        // Polls once a second. It stops after a finished position, so a completed source is not
        // polled again until a key changes.
        while (true) {
            val current = player.position()
            value = current
            if (current?.isFinished == true) {
                break
            }
            delay(1_000L)
        }
    }
    // The larger of the declared and the reported duration is used. A negative declared duration
    // counts as 0.
    val duration = maxOf(
        durationMillis.coerceAtLeast(0L),
        position?.durationMillis ?: 0L,
    )
    // The player's own fraction wins when present. Otherwise, for example, 30,000 ms played of
    // 120,000 ms gives 0.25, and the result is clamped to 0..1 in case the position runs past the
    // duration.
    val progress = position?.fraction
        ?: if (duration > 0L) {
            ((position?.positionMillis ?: 0L).toFloat() / duration)
                .coerceIn(0f, 1f)
        } else {
            // With no known duration the bar stays empty, which avoids dividing by zero.
            0f
        }
    LinearProgressIndicator(
        progress = { progress },
        modifier = Modifier
            .fillMaxWidth()
            .height(3.dp),
        color = Ink.graphite,
        trackColor = Ink.mist,
        strokeCap = StrokeCap.Round,
    )
}
