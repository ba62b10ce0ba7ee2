/*
 * Holds everything the listening screens show as one immutable value: the current page, busy and
 * error flags, search and browse results, followed, saved and downloaded lists, the current
 * selection, and podcast and local playback status. It is a data class whose fields are all val,
 * so a change means building a new instance with copy, and equality compares every field.
 */
package com.cyvilio.galnerel.listening

import com.cyvilio.galnerel.data.PodcastEpisode
import com.cyvilio.galnerel.data.PodcastShow

/**
 * A default instance starts on HOME with nothing selected or playing, country code us, and
 * Wi-Fi-only downloads. Every return-page field defaults to HOME except episodeReturnPage, which
 * defaults to SHOW.
 */
data class ListeningState(
    val page: ListeningPage = ListeningPage.HOME,
    val busy: Boolean = false,
    val error: String? = null,
    val query: String = "",
    val countryCode: String = "us",
    val topTen: List<PodcastShow> = emptyList(),
    val searchResults: List<PodcastShow> = emptyList(),
    val browseTitle: String = "",
    val browseResults: List<PodcastShow> = emptyList(),
    val browseReturnPage: ListeningPage = ListeningPage.HOME,
    val shows: List<PodcastShow> = emptyList(),
    val followed: List<PodcastShow> = emptyList(),
    val saved: List<PodcastEpisode> = emptyList(),
    val downloaded: List<PodcastEpisode> = emptyList(),
    val downloadOverWifiOnly: Boolean = true,
    val downloadProgress: Map<Long, DownloadProgress> = emptyMap(),
    val selectedShow: PodcastShow? = null,
    val episodes: List<PodcastEpisode> = emptyList(),
    val selectedEpisode: PodcastEpisode? = null,
    val selectedLocalCategory: LocalAudioCategory? = null,
    val searchReturnPage: ListeningPage = ListeningPage.HOME,
    val showReturnPage: ListeningPage = ListeningPage.HOME,
    val episodeReturnPage: ListeningPage = ListeningPage.SHOW,
    val playerReturnPage: ListeningPage = ListeningPage.HOME,
    val playingEpisode: PodcastEpisode? = null,
    val isPlaying: Boolean = false,
    val playingFromDownload: Boolean = false,
    val approvedOnlineEpisodeId: Long? = null,
    val pendingOnlineEpisode: PodcastEpisode? = null,
    val localPlayingTrack: LocalAudioTrack? = null,
    val localIsPlaying: Boolean = false,
)
