/*
 * Holds the screen state of a podcast and local-audio listening feature and turns user actions
 * into repository calls and player commands. Each action updates the shared `ListeningState` flow
 * right away, and slow work goes through `work`, which launches on `scope`, sets and clears the
 * busy flag and stores any failure as an error message. One-off events such as follow or download
 * results go out on a separate notice flow. Playback methods save the outgoing item's position
 * before switching items, and then restart a single periodic loop that stores the position every
 * three seconds while something plays.
 */
package com.cyvilio.galnerel.listening

import com.cyvilio.galnerel.data.PodcastEpisode
import com.cyvilio.galnerel.data.PodcastRepository
import com.cyvilio.galnerel.data.PodcastShow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ListeningViewModel(
    internal val repository: PodcastRepository,
    private val scope: CoroutineScope,
    private val wifiChecker: PodcastWifiChecker,
) {
    /**
     * Built with its own parentless `SupervisorJob`, so `close()` cancels only the position loop
     * and leaves other coroutines on `scope` running. Cancelling `scope` does not stop this loop.
     */
    private val positionScope = CoroutineScope(scope.coroutineContext + SupervisorJob())
    /**
     * The player given to the last `trackPosition` call, so `onSystemPlaybackChanged` can save a
     * position without being handed a player.
     */
    private var activePlayer: PodcastPlayer? = null
    /**
     * At most one position loop runs at a time, because `trackPosition` cancels this job before it
     * starts a new one.
     */
    private var positionJob: Job? = null
    internal val mutableState = MutableStateFlow(ListeningState(countryCode = repository.countryCode))
    val state: StateFlow<ListeningState> = mutableState
    /**
     * With no replay, a notice emitted while nobody collects is lost. Up to eight notices are
     * buffered so `emit` rarely suspends for slow collectors.
     */
    private val mutableNotices = MutableSharedFlow<ListeningNotice>(extraBufferCapacity = 8)
    val notices: SharedFlow<ListeningNotice> = mutableNotices

    /**
     * Loads the Wi-Fi preference and the library first, then fetches trending shows only if none
     * are loaded yet, all in one busy period.
     */
    fun start() = work {
        mutableState.update {
            it.copy(downloadOverWifiOnly = repository.downloadOverWifiOnly())
        }
        refreshLibrary()
        if (state.value.shows.isEmpty()) loadTrending()
    }

    fun loadDownloadPreference() = work {
        mutableState.update {
            it.copy(downloadOverWifiOnly = repository.downloadOverWifiOnly())
        }
    }

    /**
     * Clears any error along with the page change, so an old message does not follow the user
     * home.
     */
    fun home() = mutableState.update { it.copy(page = ListeningPage.HOME, error = null) }
    /**
     * Resets the query and results on every call, but keeps the earlier return page when search is
     * already open, so Back never returns to SEARCH itself.
     */
    fun openSearch() {
        mutableState.update {
            it.copy(
                page = ListeningPage.SEARCH,
                error = null,
                query = "",
                searchResults = emptyList(),
                searchReturnPage = if (it.page == ListeningPage.SEARCH) it.searchReturnPage else it.page,
            )
        }
        // The top ten is fetched only once. After it is stored, later calls skip the request.
        if (state.value.topTen.isEmpty()) {
            work {
                val topTen = repository.trending(limit = 10)
                mutableState.update { it.copy(topTen = topTen) }
            }
        }
    }
    /**
     * The same lazy check as in `shows` and `channels`: `loadTrending` runs only when the shows
     * list is empty, so each page switch does not start a new request.
     */
    fun trending() {
        mutableState.update { it.copy(page = ListeningPage.TRENDING) }
        if (state.value.shows.isEmpty()) work { loadTrending() }
    }
    fun shows() {
        mutableState.update { it.copy(page = ListeningPage.SHOWS) }
        if (state.value.shows.isEmpty()) work { loadTrending() }
    }
    fun channels() {
        mutableState.update { it.copy(page = ListeningPage.CHANNELS) }
        if (state.value.shows.isEmpty()) work { loadTrending() }
    }
    fun categories() {
        mutableState.update { it.copy(page = ListeningPage.CATEGORIES) }
    }
    /**
     * The library is refreshed before the page changes, so the page opens with current lists, not
     * stale ones.
     */
    fun following() = work {
        refreshLibrary()
        mutableState.update { it.copy(page = ListeningPage.FOLLOWING) }
    }
    fun downloads() = work {
        refreshLibrary()
        mutableState.update { it.copy(page = ListeningPage.DOWNLOADS) }
    }
    fun saved() = work {
        refreshLibrary()
        mutableState.update { it.copy(page = ListeningPage.SAVED) }
    }
    fun local() {
        mutableState.update { it.copy(page = ListeningPage.LOCAL, error = null) }
    }
    fun openLocalCategory(category: LocalAudioCategory) {
        mutableState.update {
            it.copy(
                page = ListeningPage.LOCAL_CATEGORY,
                error = null,
                selectedLocalCategory = category,
            )
        }
    }

    fun openCategory(category: String) = openBrowse(category, ListeningPage.CATEGORIES)
    fun openChannel(channel: String) = openBrowse(channel, ListeningPage.CHANNELS)
    /**
     * Clears old results at once so the browse page never shows another title's list while the new
     * search runs.
     */
    private fun openBrowse(title: String, returnPage: ListeningPage) {
        mutableState.update {
            it.copy(
                page = ListeningPage.BROWSE,
                error = null,
                browseTitle = title,
                browseResults = emptyList(),
                browseReturnPage = returnPage,
            )
        }
        work {
            val results = repository.search(title)
            // Results are applied only if the user is still on this same browse page. If they went
            // back or opened another category or channel meanwhile, the finished search is
            // ignored.
            mutableState.update { current ->
                if (
                    current.page == ListeningPage.BROWSE &&
                    current.browseTitle == title &&
                    current.browseReturnPage == returnPage
                ) {
                    current.copy(browseResults = results)
                } else {
                    current
                }
            }
        }
    }
    fun search(query: String) {
        // The return page is read from the state before launching. Example: searching from SHOWS
        // stores SHOWS, and a second search made on the SEARCH page keeps SHOWS rather than
        // storing SEARCH.
        val current = state.value
        val page = if (current.page == ListeningPage.SEARCH) {
            current.searchReturnPage
        } else {
            current.page
        }
        work {
            mutableState.update {
                it.copy(page = ListeningPage.SEARCH, query = query, searchReturnPage = page)
            }
            val results = repository.search(query)
            // Results of an older query that finishes last are dropped.
            mutableState.update { if (it.query == query) it.copy(searchResults = results) else it }
        }
    }
    /**
     * Episodes are cleared first so the page does not show the previous show's episodes while the
     * new ones load.
     */
    fun openShow(show: PodcastShow) = work {
        mutableState.update {
            it.copy(
                page = ListeningPage.SHOW,
                selectedShow = show,
                episodes = emptyList(),
                showReturnPage = it.page,
            )
        }
        val episodes = repository.episodes(show)
        mutableState.update { it.copy(episodes = episodes) }
    }
    fun openEpisode(episode: PodcastEpisode) {
        mutableState.update {
            it.copy(
                page = ListeningPage.EPISODE,
                selectedEpisode = episode,
                episodeReturnPage = if (it.page == ListeningPage.EPISODE) {
                    it.episodeReturnPage
                } else {
                    it.page
                },
            )
        }
    }
    fun openPlayer() {
        mutableState.update {
            // Does nothing unless an episode or a local track is loaded, so an empty player page
            // can never be opened.
            if (it.playingEpisode != null || it.localPlayingTrack != null) {
                it.copy(page = ListeningPage.PLAYER, error = null, playerReturnPage = it.page)
            } else {
                it
            }
        }
    }

    fun skipBy(seconds: Int, player: PodcastPlayer) {
        // Skips are ignored when nothing is loaded.
        if (state.value.playingEpisode == null && state.value.localPlayingTrack == null) return
        player.seekBy(seconds)
    }

    fun seekTo(positionMillis: Long, player: PodcastPlayer) {
        // Nothing loaded means nothing to seek or save. A negative target such as -500 ms is
        // clamped to 0.
        val key = activePositionKey() ?: return
        val position = positionMillis.coerceAtLeast(0L)
        player.seekTo(position)
        // Save the new position now instead of waiting for the next periodic save.
        scope.launch { repository.savePlaybackPosition(key, position) }
    }

    /**
     * The episode key wins when both are set. Keys look like "episode:42" or "local:7" and must
     * match the strings used with `playbackPosition` below.
     */
    private fun activePositionKey(): String? =
        state.value.playingEpisode?.let { "episode:${it.id}" }
            ?: state.value.localPlayingTrack?.let { "local:${it.id}" }

    private suspend fun saveActivePosition(player: PodcastPlayer) {
        val key = activePositionKey() ?: return
        val position = player.positionMillis()
        // A position of 0 or less is never written, so a player that reports 0 cannot erase a
        // stored resume point.
        if (position > 0) repository.savePlaybackPosition(key, position)
    }

    private fun trackPosition(player: PodcastPlayer) {
        activePlayer = player
        positionJob?.cancel()
        // Runs every 3000 ms until replaced or closed. It saves only while either playing flag is
        // set, so a paused item keeps the position saved when it was paused.
        positionJob = positionScope.launch {
            while (true) {
                delay(3000)
                if (state.value.isPlaying || state.value.localIsPlaying) {
                    saveActivePosition(player)
                }
            }
        }
    }

    fun close() {
        positionScope.cancel()
    }

    fun toggleFollow(show: PodcastShow) = work {
        // Follows the show if its id is missing from the followed list and unfollows it otherwise.
        // The notice is sent after the refresh, so collectors see the updated list.
        val follow = state.value.followed.none { it.id == show.id }
        repository.setFollowed(show, follow)
        refreshLibrary()
        mutableNotices.emit(
            if (follow) ListeningNotice.FOLLOWED else ListeningNotice.UNFOLLOWED
        )
    }
    fun toggleSave(episode: PodcastEpisode) = work {
        val save = state.value.saved.none { it.id == episode.id }
        repository.setSaved(episode, save)
        refreshLibrary()
        mutableNotices.emit(
            if (save) ListeningNotice.SAVED else ListeningNotice.UNSAVED
        )
    }

    /**
     * The setting is stored first and then copied into the state, so the state only changes once
     * the write has finished without error.
     */
    fun setDownloadOverWifiOnly(enabled: Boolean) = work {
        repository.setDownloadOverWifiOnly(enabled)
        mutableState.update { it.copy(downloadOverWifiOnly = enabled) }
    }

    fun toggleDownload(episode: PodcastEpisode) {
        // The progress entry is added at once, before the coroutine starts, so a second tap on the
        // same episode is rejected here, as is an episode that is already downloaded.
        if (episode.id in state.value.downloadProgress) return
        if (state.value.downloaded.any { it.id == episode.id }) return
        mutableState.update {
            it.copy(downloadProgress = it.downloadProgress + (episode.id to DownloadProgress(0L, null)))
        }
        work {
            try {
                // The setting is read again from the repository instead of trusting the state,
                // which may be stale.
                val overWifiOnly = repository.downloadOverWifiOnly()
                mutableState.update { it.copy(downloadOverWifiOnly = overWifiOnly) }
                if (overWifiOnly && !wifiChecker.isWifiConnected()) {
                    mutableNotices.emit(ListeningNotice.WIFI_REQUIRED)
                    // Returning here still runs the finally block, which removes the progress
                    // entry added above.
                    return@work
                }
                repository.download(episode) { downloaded, total ->
                    if (state.value.downloadOverWifiOnly && !wifiChecker.isWifiConnected()) {
                        throw WifiOnlyDownloadBlocked()
                    }
                    mutableState.update {
                        it.copy(
                            downloadProgress = it.downloadProgress +
                                (episode.id to DownloadProgress(downloaded, total))
                        )
                    }
                }
                refreshLibrary()
                mutableNotices.emit(ListeningNotice.DOWNLOAD_FINISHED)
            } catch (_: WifiOnlyDownloadBlocked) {
                mutableNotices.emit(ListeningNotice.WIFI_REQUIRED)
            } finally {
                // Removes the progress entry on every outcome, whether finished, blocked, failed
                // or cancelled, so the episode can be downloaded again later.
                mutableState.update { it.copy(downloadProgress = it.downloadProgress - episode.id) }
            }
        }
    }

    fun deleteDownload(episode: PodcastEpisode, player: PodcastPlayer) = work {
        if (state.value.downloaded.none { it.id == episode.id }) return@work
        // If the episode being deleted is playing, its position is saved and playback is stopped
        // and cleared before the file is removed.
        if (state.value.playingEpisode?.id == episode.id) {
            saveActivePosition(player)
            player.stop()
            mutableState.update {
                it.copy(
                    playingEpisode = null,
                    isPlaying = false,
                    playingFromDownload = false,
                    approvedOnlineEpisodeId = null,
                )
            }
        }
        repository.removeDownload(episode)
        refreshLibrary()
    }

    internal fun togglePlayback(episode: PodcastEpisode, player: PodcastPlayer) = work {
        val current = state.value.playingEpisode
        if (current?.id == episode.id) {
            // Pausing saves the position first, so resuming later starts from where the user
            // stopped.
            if (state.value.isPlaying) {
                saveActivePosition(player)
                player.pause()
                mutableState.update { it.copy(isPlaying = false) }
                return@work
            }
            // Re-read the Wi-Fi-only setting before resuming.
            val overWifiOnly = repository.downloadOverWifiOnly()
            mutableState.update { it.copy(downloadOverWifiOnly = overWifiOnly) }
            // Resuming a streamed episode under the Wi-Fi-only setting needs confirmation, unless
            // the user already approved this episode. The pending episode is handled by
            // `confirmOnlinePlayback` or `cancelOnlinePlayback`.
            if (
                overWifiOnly &&
                !state.value.playingFromDownload &&
                state.value.approvedOnlineEpisodeId != episode.id
            ) {
                mutableState.update { it.copy(pendingOnlineEpisode = episode) }
                return@work
            }
            player.resume()
            mutableState.update { it.copy(isPlaying = true) }
            return@work
        }
        // A stored file location is preferred. The downloaded bytes are read only when there is no
        // location.
        val downloadLocation = repository.downloadedAudioLocation(episode.id)
        val downloadedBytes = if (downloadLocation == null) repository.downloadedAudio(episode.id) else null
        val overWifiOnly = repository.downloadOverWifiOnly()
        mutableState.update { it.copy(downloadOverWifiOnly = overWifiOnly) }
        // With Wi-Fi-only on and no local copy of either kind, playback waits for confirmation
        // instead of streaming.
        if (overWifiOnly && downloadLocation == null && downloadedBytes == null) {
            mutableState.update { it.copy(pendingOnlineEpisode = episode) }
            return@work
        }
        // This has to come before the state update, because `activePositionKey` still names the
        // outgoing item at this point and so its position goes to the right key.
        saveActivePosition(player)
        player.playEpisode(episode, downloadLocation, downloadedBytes)
        val saved = repository.playbackPosition("episode:${episode.id}")
        player.seekTo(saved)
        mutableState.update {
            it.copy(
                playingEpisode = episode,
                isPlaying = true,
                playingFromDownload = downloadLocation != null || downloadedBytes != null,
                approvedOnlineEpisodeId = null,
                localPlayingTrack = null,
                localIsPlaying = false,
            )
        }
        trackPosition(player)
    }

    fun confirmOnlinePlayback(player: PodcastPlayer) = work {
        val episode = state.value.pendingOnlineEpisode ?: return@work
        // If the pending episode is the paused current one, it resumes in place. Otherwise it
        // starts streaming with no location or bytes.
        if (state.value.playingEpisode?.id == episode.id && !state.value.isPlaying) {
            player.resume()
        } else {
            saveActivePosition(player)
            player.playEpisode(episode, null, null)
            val saved = repository.playbackPosition("episode:${episode.id}")
            player.seekTo(saved)
        }
        mutableState.update {
            it.copy(
                playingEpisode = episode,
                isPlaying = true,
                playingFromDownload = false,
                pendingOnlineEpisode = null,
                approvedOnlineEpisodeId = episode.id,
                localPlayingTrack = null,
                localIsPlaying = false,
            )
        }
        trackPosition(player)
    }

    fun cancelOnlinePlayback() {
        mutableState.update { it.copy(pendingOnlineEpisode = null) }
    }

    fun toggleLocalPlayback(track: LocalAudioTrack, player: PodcastPlayer) = work {
        val current = state.value.localPlayingTrack
        if (current?.id == track.id) {
            if (state.value.localIsPlaying) {
                saveActivePosition(player)
                player.pause()
            } else {
                player.resume()
            }
            // Flips the flag from its current value, to match the pause or resume just sent to the
            // player.
            mutableState.update { it.copy(localIsPlaying = !it.localIsPlaying) }
            return@work
        }
        // As in `togglePlayback`, the previous item's position is saved before the state switches
        // to the new track.
        saveActivePosition(player)
        player.playLocalTrack(track)
        val saved = repository.playbackPosition("local:${track.id}")
        player.seekTo(saved)
        mutableState.update {
            it.copy(
                playingEpisode = null,
                isPlaying = false,
                approvedOnlineEpisodeId = null,
                localPlayingTrack = track,
                localIsPlaying = true,
            )
        }
        trackPosition(player)
    }

    /**
     * Always restarts the track, even if it is already playing. The player page opens with LOCAL
     * as its Back target.
     */
    fun openExternalAudio(track: LocalAudioTrack, player: PodcastPlayer) = work {
        saveActivePosition(player)
        player.playLocalTrack(track)
        val saved = repository.playbackPosition("local:${track.id}")
        player.seekTo(saved)
        mutableState.update {
            it.copy(
                page = ListeningPage.PLAYER,
                error = null,
                playerReturnPage = ListeningPage.LOCAL,
                playingEpisode = null,
                isPlaying = false,
                approvedOnlineEpisodeId = null,
                localPlayingTrack = track,
                localIsPlaying = true,
            )
        }
        trackPosition(player)
    }

    fun onSystemPlaybackChanged(isPlaying: Boolean) {
        if (!isPlaying) {
            // The position is saved when playback stops from outside, for example through system
            // media controls, because the periodic loop only saves while playing.
            activePlayer?.let { player -> scope.launch { saveActivePosition(player) } }
        }
        mutableState.update { current ->
            when {
                // The local track flag is updated when a track is loaded, otherwise the episode
                // flag. With nothing loaded the state is left unchanged.
                current.localPlayingTrack != null -> current.copy(localIsPlaying = isPlaying)
                current.playingEpisode != null -> current.copy(isPlaying = isPlaying)
                else -> current
            }
        }
    }

    fun back() = mutableState.update {
        // Pages with a stored return page go back to it. LOCAL_CATEGORY always returns to LOCAL,
        // and every other page goes HOME.
        it.copy(page = when(it.page) {
            ListeningPage.PLAYER -> it.playerReturnPage
            ListeningPage.SEARCH -> it.searchReturnPage
            ListeningPage.BROWSE -> it.browseReturnPage
            ListeningPage.LOCAL_CATEGORY -> ListeningPage.LOCAL
            ListeningPage.EPISODE -> it.episodeReturnPage
            ListeningPage.SHOW -> it.showReturnPage
            else -> ListeningPage.HOME
        }, error = null)
    }

    private suspend fun loadTrending() {
        val feed = try {
            repository.trending()
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Throwable) {
            repository.search("podcast", 24)
        }
        mutableState.update { it.copy(shows = feed) }
    }

    /**
     * All three library lists are read and stored in a single state update.
     */
    private suspend fun refreshLibrary() = mutableState.update {
        it.copy(
            followed = repository.followed(),
            saved = repository.saved(),
            downloaded = repository.downloaded(),
        )
    }

    private fun work(block: suspend () -> Unit) {
        scope.launch {
            // Clears the previous error at the start of each run, so a failed action's message
            // disappears when the next action starts.
            mutableState.update { it.copy(busy = true, error = null) }
            try {
                block()
            } catch (exception: CancellationException) {
                // Busy is cleared before rethrowing, so a cancelled action does not leave the busy
                // flag set.
                mutableState.update { it.copy(busy = false) }
                throw exception
            } catch (error: Throwable) {
                // Failures are not rethrown. Their message, or a fallback text when there is none,
                // becomes the state error, and busy is then cleared below.
                mutableState.update { it.copy(error = error.message ?: "Listening is unavailable") }
            }
            mutableState.update { it.copy(busy = false) }
        }
    }
}
