package com.cyvilio.galnerel.listening

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilio.galnerel.data.PodcastEpisode
import com.cyvilio.galnerel.study.Eyebrow
import com.cyvilio.galnerel.study.Heading
import com.cyvilio.galnerel.study.Ink
import com.cyvilio.galnerel.study.SectionTitle

// Content of the listening screen: the page header, the body of the current page
// and the snackbar host at the bottom.
@Composable
private fun BoxWithConstraintsScope.ListeningScreenBody(
    snackbarState: SnackbarHostState,
    uiState: State<ListeningState>,
    isChinese: Boolean,
    model: ListeningViewModel,
    player: PodcastPlayer,
    searchState: MutableState<String>,
    pendingSharedEpisode: MutableState<PodcastEpisode?>,
    localBrowserErrorState: MutableState<String?>,
    localLibraryState: MutableState<LocalAudioLibrary?>,
    localLibraryRefreshTickState: MutableState<Int>,
) {
    val listeningState by uiState
    var searchText by searchState
    var localLibraryRefreshTick by localLibraryRefreshTickState

    // At 520dp and wider, the wide layout is used: larger padding, the two-column home page and a
    // bigger episode artwork. The same flag is passed to the player as tabletLandscape.
    val isWide = maxWidth >= 520.dp
    // Only the page and, on the episode page, the episode id key the scroll state. On other pages
    // the id is replaced by null, so a change of selected episode there keeps the scroll position.
    val scrollTroughKey = listeningState.page
    // A fresh scroll position per page, and per episode on the episode page.
    val scrollState = key(
        scrollTroughKey,
        listeningState.selectedEpisode?.id.takeIf { listeningState.page == ListeningPage.EPISODE },
    ) { rememberScrollState() }

    val screenPadding = if (isWide) 32.dp else 18.dp

    Column(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // A null or blank page-specific title falls back to the generic page title. LOCAL
            // borrows the HOME title so the header stays the same when switching between the two
            // root tabs.
            val title = when (listeningState.page) {
                ListeningPage.SHOW -> listeningState.selectedShow?.title
                ListeningPage.EPISODE -> listeningState.selectedEpisode?.showTitle
                ListeningPage.BROWSE -> listeningState.browseTitle
                // The LOCAL tab shares the home header title.
                ListeningPage.LOCAL -> pageTitle(ListeningPage.HOME, isChinese)
                // The category label follows the language setting. A missing category falls back
                // to the page title.
                ListeningPage.LOCAL_CATEGORY -> listeningState.selectedLocalCategory?.label(isChinese)
                else -> null
            }?.takeIf { it.isNotBlank() } ?: pageTitle(listeningState.page, isChinese)

            // The horizontal padding is applied on both sides, so the title stays centered while
            // leaving room for the back button at the start.
            Text(
                text = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center)
                    .padding(horizontal = 42.dp),
                color = Ink.deepForest,
                fontSize = 20.sp,
                fontFamily = FontFamily.Serif,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            // HOME and LOCAL are the two root tabs, so they have nothing to go back to.
            if (listeningState.page != ListeningPage.HOME && listeningState.page != ListeningPage.LOCAL) {
                IconButton(
                    onClick = model::goBack,
                    modifier = Modifier.align(Alignment.CenterStart).size(48.dp),
                ) {
                    Icon(
                        imageVector = listeningIcon(ListeningIcon.Back),
                        contentDescription = if (isChinese) "返回" else "Back",
                        modifier = Modifier.size(24.dp),
                        tint = Ink.navy,
                    )
                }
            }
        }

        // The tab row appears only on the two root pages. isLocalOnline is true when LOCAL is the
        // selected tab.
        if (listeningState.page == ListeningPage.HOME || listeningState.page == ListeningPage.LOCAL) {
            ListeningRootTabs(
                isLocalOnline = listeningState.page == ListeningPage.LOCAL,
                isChinese = isChinese,
                onOnline = model::openOnline,
                onLocal = model::openLocal,
            )
        }

        // weight(1f) gives the body all height left under the header and tabs. Because padding
        // comes after verticalScroll, it sits inside the scrolled content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(horizontal = screenPadding),
        ) {
            Spacer(modifier = Modifier.height(14.dp))

            // The error banner sits above the content of every page.
            listeningState.error?.let { error ->
                Text(
                    text = error,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Ink.cream, RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    color = Ink.red,
                )
                Spacer(modifier = Modifier.height(12.dp))
            }

            when (listeningState.page) {
                ListeningPage.HOME -> {
                    SearchEntry(
                        isChinese = isChinese,
                        onOpen = model::openSearch,
                    )
                    // The wide home page always shows up to 8 trending shows, even when the list
                    // is empty. The narrow layout shows up to 6, and only when shows exist.
                    if (isWide) {
                        Spacer(modifier = Modifier.height(28.dp))
                        SectionTitle(if (isChinese) "iTunes 热门播客" else "Trending on iTunes")
                        ShowGrid(
                            shows = listeningState.shows.take(8),
                            isWide = true,
                            onShow = model::selectShow,
                        )

                        Spacer(modifier = Modifier.height(28.dp))
                        SectionTitle(if (isChinese) "播客收藏与管理" else "Podcast Collection & Item Manager")
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(28.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Eyebrow(if (isChinese) "发现" else "Discover")
                                ListeningLink(ListeningIcon.Trending, if (isChinese) "热门" else "Trending", model::openTrending)
                                ListeningLink(ListeningIcon.Shows, if (isChinese) "节目" else "Shows", model::openShows)
                                ListeningLink(ListeningIcon.Channels, if (isChinese) "频道" else "Channels", model::openChannels)
                                ListeningLink(ListeningIcon.Categories, if (isChinese) "分类" else "Categories", model::openCategories)
                            }
                            Column(modifier = Modifier.weight(1f)) {
                                Eyebrow(if (isChinese) "我的收藏" else "My Library")
                                ListeningLink(ListeningIcon.Following, if (isChinese) "已关注" else "Following", model::openFollowing)
                                ListeningLink(ListeningIcon.Downloads, if (isChinese) "已下载" else "Downloads", model::openDownloads)
                                ListeningLink(ListeningIcon.Saved, if (isChinese) "已保存单集" else "Saved Episodes", model::openSaved)
                            }
                        }
                    } else {
                        Spacer(modifier = Modifier.height(24.dp))
                        Eyebrow(if (isChinese) "发现" else "Discover")
                        listOf(
                            Triple(ListeningIcon.Trending, if (isChinese) "热门" else "Trending", model::openTrending),
                            Triple(ListeningIcon.Shows, if (isChinese) "节目" else "Shows", model::openShows),
                            Triple(ListeningIcon.Channels, if (isChinese) "频道" else "Channels", model::openChannels),
                            Triple(ListeningIcon.Categories, if (isChinese) "分类" else "Categories", model::openCategories),
                        ).forEach { (icon, label, open) ->
                            ListeningLink(icon, label, open)
                        }
                        Spacer(modifier = Modifier.height(18.dp))
                        Eyebrow(if (isChinese) "我的收藏" else "My Library")
                        listOf(
                            Triple(ListeningIcon.Following, if (isChinese) "已关注" else "Following", model::openFollowing),
                            Triple(ListeningIcon.Downloads, if (isChinese) "已下载" else "Downloads", model::openDownloads),
                            Triple(ListeningIcon.Saved, if (isChinese) "已保存单集" else "Saved Episodes", model::openSaved),
                        ).forEach { (icon, label, open) ->
                            ListeningLink(icon, label, open)
                        }
                        if (listeningState.shows.isNotEmpty()) {
                            Spacer(modifier = Modifier.height(24.dp))
                            SectionTitle(if (isChinese) "热门播客" else "Trending now")
                            // This is the narrow branch, so isWide is always false here.
                            ShowGrid(
                                shows = listeningState.shows.take(6),
                                isWide = isWide,
                                onShow = model::selectShow,
                            )
                        }
                    }
                }

                ListeningPage.SEARCH -> {
                    OutlinedTextField(
                        value = searchText,
                        onValueChange = { searchText = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = {
                            Text(if (isChinese) "搜索播客" else "Search podcasts")
                        },
                        trailingIcon = {
                            IconButton(
                                onClick = { model.search(searchText) },
                                enabled = searchText.isNotBlank(),
                            ) {
                                Icon(
                                    imageVector = listeningIcon(ListeningIcon.Search),
                                    contentDescription = if (isChinese) "搜索播客" else "Search podcasts",
                                    tint = Ink.navy,
                                )
                            }
                        },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { model.search(searchText) }),
                        singleLine = true,
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // The submitted query in the state picks the section, not the text in the
                    // field. Typing without submitting keeps the top-ten list.
                    if (listeningState.query.isBlank()) {
                        SectionTitle(
                            if (isChinese) {
                                // The country code is upper-cased for display, so "us" reads "US".
                                listeningState.countryCode.uppercase() + " 热门播客前十名"
                            } else {
                                "Top 10 podcasts in " + listeningState.countryCode.uppercase()
                            },
                        )
                        ShowGrid(
                            shows = listeningState.topTen,
                            isWide = isWide,
                            onShow = model::selectShow,
                        )
                    } else {
                        SectionTitle(
                            if (isChinese) {
                                "\u201C" + listeningState.query + "\u201D的搜索结果"
                            } else {
                                "Results for \u201C" + listeningState.query + "\u201D"
                            },
                        )
                        // The empty message appears only once loading is done and no error banner
                        // is shown, so it never shows during a fetch or beside an error.
                        if (listeningState.searchResults.isEmpty() && !listeningState.busy && listeningState.error == null) {
                            EmptyListening(if (isChinese) "没有找到播客。" else "No podcasts found.")
                        }
                        ShowGrid(
                            shows = listeningState.searchResults,
                            isWide = isWide,
                            onShow = model::selectShow,
                        )
                    }
                }

                ListeningPage.TRENDING,
                ListeningPage.SHOWS -> {
                    ShowGrid(
                        shows = listeningState.shows,
                        isWide = isWide,
                        onShow = model::selectShow,
                    )
                }

                ListeningPage.BROWSE -> {
                    SectionTitle(
                        listeningState.browseTitle + if (isChinese) "播客" else " podcasts",
                    )
                    // The same rule as search applies: the empty message needs not busy and no
                    // error.
                    if (listeningState.browseResults.isEmpty() && !listeningState.busy && listeningState.error == null) {
                        EmptyListening(if (isChinese) "没有找到播客。" else "No podcasts found.")
                    }
                    ShowGrid(
                        shows = listeningState.browseResults,
                        isWide = isWide,
                        onShow = model::selectShow,
                    )
                }

                ListeningPage.CHANNELS -> {
                    // Shows are grouped by author, with blank authors pooled under "Independent",
                    // and the largest groups come first. The sort is stable, so groups of equal
                    // size keep the order in which their authors first appear. For example,
                    // authors A, B, A give A(2) then B(1).
                    val channels = listeningState.shows
                        .groupBy { it.author.ifBlank { "Independent" } }
                        .entries
                        .sortedByDescending { it.value.size }
                    ChannelGrid(
                        channels = channels,
                        isWide = isWide,
                        isMobile = isMobileListeningPlatform(),
                        isChinese = isChinese,
                        onChannel = model::selectChannel,
                    )
                }

                ListeningPage.CATEGORIES -> {
                    CategoryGrid(
                        isWide = isWide,
                        isMobile = isMobileListeningPlatform(),
                        onCategory = model::selectCategory,
                    )
                }

                ListeningPage.SHOW -> {
                    listeningState.selectedShow?.let { show ->
                        val followed = listeningState.followed.any { it.id == show.id }
                        ShowHero(
                            show = show,
                            episodeCount = maxOf(show.episodeCount, listeningState.episodes.size),
                            followed = followed,
                            isChinese = isChinese,
                            onFollow = { model.toggleFollow(show) },
                        )

                        Spacer(modifier = Modifier.height(20.dp))
                        SectionTitle(if (isChinese) "单集" else "Episodes")
                        // Unlike search and browse, this check ignores the error, so the empty
                        // message can show together with the error banner.
                        if (listeningState.episodes.isEmpty() && !listeningState.busy) {
                            EmptyListening(if (isChinese) "没有找到单集。" else "No episodes found.")
                        }
                        // The row callback fills the same pending episode slot that the episode
                        // page uses for download deletion.
                        listeningState.episodes.forEach { episode ->
                            EpisodeRow(
                                episode = episode,
                                state = listeningState,
                                model = model,
                                player = player,
                                isChinese = isChinese,
                            ) { pendingSharedEpisode.value = it }
                        }
                    }
                }

                ListeningPage.EPISODE -> {
                    listeningState.selectedEpisode?.let { episode ->
                        PodcastArtwork(
                            url = episode.artworkUrl,
                            showTitle = episode.title,
                            modifier = Modifier.size(if (isWide) 220.dp else 150.dp),
                        )
                        Spacer(modifier = Modifier.height(18.dp))
                        Heading(episode.title)
                        Text(
                            text = episode.showTitle,
                            modifier = Modifier.padding(top = 7.dp),
                            color = Ink.forest,
                        )
                        // The first ten characters are kept, which is the date part of an ISO-8601
                        // timestamp. Shorter strings are shown whole.
                        Text(
                            text = episode.publishedAt.take(10),
                            modifier = Modifier.padding(top = 5.dp),
                            color = Ink.muted,
                            fontSize = 13.sp,
                        )
                        Spacer(modifier = Modifier.height(20.dp))

                        val progress = listeningState.downloadProgress[episode.id]
                        // Both conditions must hold: the same episode loaded but paused still
                        // shows Play.
                        val playing = listeningState.playingEpisode?.id == episode.id && listeningState.isPlaying

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            val saved = listeningState.saved.any { it.id == episode.id }
                            OutlinedButton(
                                onClick = { model.toggleSave(episode) },
                                modifier = Modifier.weight(1f),
                            ) {
                                Text(
                                    text = if (saved) "\u2605 Saved" else "\u2606 Save",
                                    fontSize = 13.sp,
                                    maxLines = 1,
                                )
                            }
                            // The save and download buttons share the width 1 : 1.2, after the
                            // fixed 64dp play button.
                            Column(modifier = Modifier.weight(1.2f)) {
                                val downloaded = listeningState.downloaded.any { it.id == episode.id }
                                OutlinedButton(
                                    onClick = {
                                        // An already downloaded episode asks for deletion instead.
                                        if (listeningState.downloaded.any { it.id == episode.id }) {
                                            // Nothing is deleted here. The episode only becomes
                                            // pending, and confirmDeleteDownload does the
                                            // deletion.
                                            pendingSharedEpisode.value = episode
                                        } else {
                                            model.toggleDownload(episode)
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = progress == null,
                                ) {
                                    Text(
                                        text = if (downloaded) "\u2713 Downloaded" else "\u2193 Download",
                                        fontSize = 13.sp,
                                        maxLines = 1,
                                    )
                                }
                                // The status line appears under the download button only while a
                                // progress entry exists.
                                if (progress != null) {
                                    DownloadStatus(progress, isChinese)
                                }
                            }
                            OutlinedButton(
                                onClick = { model.togglePlayback(episode, player) },
                                modifier = Modifier.width(64.dp),
                            ) {
                                Icon(
                                    imageVector = listeningIcon(
                                        if (playing) ListeningIcon.Pause else ListeningIcon.Play,
                                    ),
                                    contentDescription = if (playing) {
                                        if (isChinese) "暂停" else "Pause"
                                    } else {
                                        if (isChinese) "播放" else "Play"
                                    },
                                    modifier = Modifier.size(18.dp),
                                    tint = Ink.forest,
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(18.dp))
                        SectionTitle(if (isChinese) "单集介绍" else "Episode notes")
                        // A blank description is replaced by a placeholder text.
                        Text(
                            text = episode.description.ifBlank {
                                if (isChinese) "暂无介绍。" else "No description available."
                            },
                            modifier = Modifier.padding(top = 10.dp, bottom = 30.dp),
                            color = Ink.navy,
                            lineHeight = 22.sp,
                        )
                    }
                }

                ListeningPage.FOLLOWING -> {
                    // The grid is still composed with the empty list under the message.
                    if (listeningState.followed.isEmpty()) {
                        EmptyListening(if (isChinese) "还没有关注的播客。" else "No followed shows yet.")
                    }
                    ShowGrid(
                        shows = listeningState.followed,
                        isWide = isWide,
                        onShow = model::selectShow,
                    )
                }

                ListeningPage.DOWNLOADS -> {
                    SectionTitle(if (isChinese) "已下载单集" else "Downloaded episodes")
                    if (listeningState.downloaded.isEmpty()) {
                        EmptyListening(if (isChinese) "这里还没有单集。" else "No episodes here yet.")
                    }
                    listeningState.downloaded.forEach { episode ->
                        EpisodeRow(
                            episode = episode,
                            state = listeningState,
                            model = model,
                            player = player,
                            isChinese = isChinese,
                        ) { pendingSharedEpisode.value = it }
                    }
                }

                ListeningPage.SAVED -> {
                    if (listeningState.saved.isEmpty()) {
                        EmptyListening(if (isChinese) "这里还没有单集。" else "No episodes here yet.")
                    }
                    listeningState.saved.forEach { episode ->
                        EpisodeRow(
                            episode = episode,
                            state = listeningState,
                            model = model,
                            player = player,
                            isChinese = isChinese,
                        ) { pendingSharedEpisode.value = it }
                    }
                }

                ListeningPage.LOCAL -> {
                    // With an error set, the message shows and the spinner is suppressed. A
                    // library loaded earlier still renders below it.
                    if (localBrowserErrorState.value != null) {
                        EmptyListening(localBrowserErrorState.value ?: "")
                    }
                    // The spinner shows only while there is neither a library nor an error.
                    if (localLibraryState.value == null && localBrowserErrorState.value == null) {
                        CircularProgressIndicator(color = Ink.forest)
                    }
                    localLibraryState.value?.let { library ->
                        LocalAudioBrowser(
                            library = library,
                            isChinese = isChinese,
                            isWide = isWide,
                            onRefresh = { localLibraryRefreshTick += 1 },
                            onItem = model::selectLocalItem,
                        )
                    }
                }

                // There is no spinner on this page. Nothing renders until both the library and a
                // selected category are present.
                ListeningPage.LOCAL_CATEGORY -> {
                    if (localBrowserErrorState.value != null) {
                        EmptyListening(localBrowserErrorState.value ?: "")
                    }
                    localLibraryState.value?.let { library ->
                        listeningState.selectedLocalCategory?.let { category ->
                            LocalAudioCategoryScreen(
                                library = library,
                                state = listeningState,
                                model = model,
                                player = player,
                                isChinese = isChinese,
                                category = category,
                            )
                        }
                    }
                }

                ListeningPage.PLAYER -> {
                    ListeningPlayerScreen(
                        state = listeningState,
                        model = model,
                        player = player,
                        isChinese = isChinese,
                        tabletLandscape = isWide,
                    )
                }
            }

            // The busy spinner is placed after the page content, on every page.
            if (listeningState.busy) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(16.dp),
                    color = Ink.forest,
                )
            }
            Spacer(modifier = Modifier.height(28.dp))
        }
    }

    // The host is drawn after the column in the same box, so snackbars overlay the bottom of the
    // content.
    SnackbarHost(
        hostState = snackbarState,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        snackbar = { data -> Snackbar(data) },
    )
}

// Confirms a pending download deletion: clears the pending episode, then deletes its download.
private fun confirmDeleteDownload(
    model: ListeningViewModel,
    episode: PodcastEpisode,
    player: PodcastPlayer,
    pendingSharedEpisode: MutableState<PodcastEpisode?>,
) {
    // The pending episode is cleared before the delete call, so the prompt is gone even if
    // deleteDownload throws.
    pendingSharedEpisode.value = null
    model.deleteDownload(episode, player)
}
