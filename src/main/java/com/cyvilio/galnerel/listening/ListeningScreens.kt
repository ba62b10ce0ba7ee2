/*
 * Renders the listening area as Compose UI driven by a ListeningViewModel's state flow.
 * ListeningScreen collects that state and owns the screen-local state: search text, the episode
 * awaiting download deletion, the local library scan result, the scan error and the rescan
 * counter. It hands all of these to ListeningScreenBody, which picks a header and body by the
 * current ListeningPage. User actions go back as calls on the view model, often with the
 * PodcastPlayer passed along, and the new state then recomposes the screen. Playback position
 * stays out of that state: rememberPlaybackTiming polls the player directly for the seek bar and
 * the mini-player bars.
 */
package com.cyvilio.galnerel.listening

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.cyvilio.galnerel.data.ImageCacheRepository
import com.cyvilio.galnerel.data.PodcastEpisode
import com.cyvilio.galnerel.data.PodcastShow
import com.cyvilio.galnerel.study.Eyebrow
import com.cyvilio.galnerel.study.Heading
import com.cyvilio.galnerel.study.Ink
import com.cyvilio.galnerel.study.LocalImageCacheRepository
import com.cyvilio.galnerel.study.PaperCard
import com.cyvilio.galnerel.study.SectionTitle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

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
    // The state objects are owned by ListeningScreen. Reading and writing them through delegates
    // here means changes to the search text or the rescan tick go straight back to that owner, and
    // they persist while this body switches pages.
    val listeningState by uiState
    var searchText by searchState
    var localLibraryRefreshTick by localLibraryRefreshTickState

    // Width breakpoint read from the enclosing BoxWithConstraints. At 520 dp or more the layout
    // uses four-column grids, larger artwork and 32 dp side padding. Below that it uses two
    // columns and 18 dp padding.
    val isWide = maxWidth >= 520.dp
    // Only the page is used here. On the episode page the selected episode id joins it as a second
    // key below, so opening episode B from episode A starts B at the top instead of at A's scroll
    // offset.
    val scrollTroughKey = listeningState.page
    // A fresh scroll position per page, and per episode on the episode page.
    val scrollState = key(
        scrollTroughKey,
        listeningState.selectedEpisode?.id.takeIf { listeningState.page == ListeningPage.EPISODE },
    ) { rememberScrollState() }

    val screenPadding = if (isWide) 32.dp else 18.dp

    // The column stacks a fixed 58 dp header, the optional root tabs and a scrolling body that
    // takes all remaining height. The snackbar host is declared after this column in the same box,
    // so it overlays the bottom of the body.
    Column(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Pages tied to a selection show that selection's name. A null or blank name, such as
            // a show with an empty title, falls back to the fixed pageTitle text. The Local tab
            // takes the home title, so both root tabs share one header.
            val title = when (listeningState.page) {
                ListeningPage.SHOW -> listeningState.selectedShow?.title
                ListeningPage.EPISODE -> listeningState.selectedEpisode?.showTitle
                ListeningPage.BROWSE -> listeningState.browseTitle
                ListeningPage.LOCAL -> pageTitle(ListeningPage.HOME, isChinese)
                ListeningPage.LOCAL_CATEGORY -> listeningState.selectedLocalCategory?.label(isChinese)
                else -> null
            }?.takeIf { it.isNotBlank() } ?: pageTitle(listeningState.page, isChinese)

            // The 42 dp side padding keeps the centred title clear of the 48 dp back button at the
            // left edge. One line with an ellipsis keeps long show names inside the 58 dp header.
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

            // Home and Local are the two root tabs and get no back button. Every other page shows
            // one that calls model.back.
            if (listeningState.page != ListeningPage.HOME && listeningState.page != ListeningPage.LOCAL) {
                IconButton(
                    onClick = model::back,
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

        // The Podcast/Local switcher appears only on the two root pages. selectLocal decides which
        // of its two buttons is drawn filled.
        if (listeningState.page == ListeningPage.HOME || listeningState.page == ListeningPage.LOCAL) {
            ListeningRootTabs(
                selectLocal = listeningState.page == ListeningPage.LOCAL,
                zh = isChinese,
                onPodcast = model::home,
                onLocal = model::local,
            )
        }

        // Only this inner column scrolls, using the per-page scroll state chosen above. weight(1f)
        // gives it the height left after the header and tabs.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(horizontal = screenPadding),
        ) {
            Spacer(modifier = Modifier.height(14.dp))

            // A view-model error is drawn above the page content, not in place of it, so a page
            // still renders whatever data it has beneath the banner.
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
                        onClick = model::openSearch,
                    )
                    // In the wide layout, a grid of up to eight trending shows comes first, then
                    // the Discover and My Library links side by side in two equal columns. The
                    // narrow layout below lists the links first and puts the shows last.
                    if (isWide) {
                        Spacer(modifier = Modifier.height(28.dp))
                        SectionTitle(if (isChinese) "iTunes 热门播客" else "Trending on iTunes")
                        // take(8) fills at most two rows of four. With fewer shows the grid has
                        // fewer cards, and with none the section title still shows over a grid
                        // that draws nothing.
                        ShowGrid(
                            shows = listeningState.shows.take(8),
                            wide = true,
                            onOpen = model::openShow,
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
                                ListeningLink(ListeningIcon.Trending, if (isChinese) "热门" else "Trending", model::trending)
                                ListeningLink(ListeningIcon.Shows, if (isChinese) "节目" else "Shows", model::shows)
                                ListeningLink(ListeningIcon.Channels, if (isChinese) "频道" else "Channels", model::channels)
                                ListeningLink(ListeningIcon.Categories, if (isChinese) "分类" else "Categories", model::categories)
                            }
                            Column(modifier = Modifier.weight(1f)) {
                                Eyebrow(if (isChinese) "我的收藏" else "My Library")
                                ListeningLink(ListeningIcon.Following, if (isChinese) "已关注" else "Following", model::following)
                                ListeningLink(ListeningIcon.Downloads, if (isChinese) "已下载" else "Downloads", model::downloads)
                                ListeningLink(ListeningIcon.Saved, if (isChinese) "已保存单集" else "Saved Episodes", model::saved)
                            }
                        }
                    } else {
                        Spacer(modifier = Modifier.height(24.dp))
                        Eyebrow(if (isChinese) "发现" else "Discover")
                        // The same links as the wide layout, built from (icon, label, action)
                        // triples and destructured in forEach.
                        listOf(
                            Triple(ListeningIcon.Trending, if (isChinese) "热门" else "Trending", model::trending),
                            Triple(ListeningIcon.Shows, if (isChinese) "节目" else "Shows", model::shows),
                            Triple(ListeningIcon.Channels, if (isChinese) "频道" else "Channels", model::channels),
                            Triple(ListeningIcon.Categories, if (isChinese) "分类" else "Categories", model::categories),
                        ).forEach { (icon, label, open) ->
                            ListeningLink(icon, label, open)
                        }
                        Spacer(modifier = Modifier.height(18.dp))
                        Eyebrow(if (isChinese) "我的收藏" else "My Library")
                        listOf(
                            Triple(ListeningIcon.Following, if (isChinese) "已关注" else "Following", model::following),
                            Triple(ListeningIcon.Downloads, if (isChinese) "已下载" else "Downloads", model::downloads),
                            Triple(ListeningIcon.Saved, if (isChinese) "已保存单集" else "Saved Episodes", model::saved),
                        ).forEach { (icon, label, open) ->
                            ListeningLink(icon, label, open)
                        }
                        // Unlike the wide layout, the narrow home hides the trending section
                        // entirely while the show list is empty. It shows at most six shows, which
                        // is three rows of two.
                        if (listeningState.shows.isNotEmpty()) {
                            Spacer(modifier = Modifier.height(24.dp))
                            SectionTitle(if (isChinese) "热门播客" else "Trending now")
                            ShowGrid(
                                shows = listeningState.shows.take(6),
                                wide = isWide,
                                onOpen = model::openShow,
                            )
                        }
                    }
                }

                ListeningPage.SEARCH -> {
                    // The text field edits ListeningScreen's search state, not the view model. A
                    // query is only sent through model.search, from the trailing button (enabled
                    // only for non-blank text) or from the keyboard's search action.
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
                    // The branch follows the committed query in listeningState, not the text being
                    // typed. With no committed query the page shows the country's top-ten list;
                    // after a search, that search's results replace it. The country code is
                    // upper-cased only for display.
                    if (listeningState.query.isBlank()) {
                        SectionTitle(
                            if (isChinese) {
                                listeningState.countryCode.uppercase() + " 热门播客前十名"
                            } else {
                                "Top 10 podcasts in " + listeningState.countryCode.uppercase()
                            },
                        )
                        ShowGrid(
                            shows = listeningState.topTen,
                            wide = isWide,
                            onOpen = model::openShow,
                        )
                    } else {
                        SectionTitle(
                            if (isChinese) {
                                "\u201C" + listeningState.query + "\u201D的搜索结果"
                            } else {
                                "Results for \u201C" + listeningState.query + "\u201D"
                            },
                        )
                        // The empty message is held back while a request runs or an error banner
                        // is already showing. "No podcasts found" therefore appears only after a
                        // finished search that returned nothing without an error.
                        if (listeningState.searchResults.isEmpty() && !listeningState.busy && listeningState.error == null) {
                            EmptyListening(if (isChinese) "没有找到播客。" else "No podcasts found.")
                        }
                        ShowGrid(
                            shows = listeningState.searchResults,
                            wide = isWide,
                            onOpen = model::openShow,
                        )
                    }
                }

                // Trending and Shows share one rendering. Both show the whole of
                // listeningState.shows, whichever action filled it.
                ListeningPage.TRENDING,
                ListeningPage.SHOWS -> {
                    ShowGrid(
                        shows = listeningState.shows,
                        wide = isWide,
                        onOpen = model::openShow,
                    )
                }

                // browseTitle is joined to a suffix, directly in Chinese and after a space in
                // English, so a browse title of News reads "News podcasts".
                ListeningPage.BROWSE -> {
                    SectionTitle(
                        listeningState.browseTitle + if (isChinese) "播客" else " podcasts",
                    )
                    if (listeningState.browseResults.isEmpty() && !listeningState.busy && listeningState.error == null) {
                        EmptyListening(if (isChinese) "没有找到播客。" else "No podcasts found.")
                    }
                    ShowGrid(
                        shows = listeningState.browseResults,
                        wide = isWide,
                        onOpen = model::openShow,
                    )
                }

                ListeningPage.CHANNELS -> {
                    // Channels are derived here, not loaded. Shows are grouped by author, with
                    // blank authors collected under Independent, and groups are sorted by size,
                    // largest first. For authors A, B, A the result is A with two shows, then B
                    // with one. Groups of equal size keep the order in which each author first
                    // appears, because groupBy keeps insertion order and the sort is stable.
                    val channels = listeningState.shows
                        .groupBy { it.author.ifBlank { "Independent" } }
                        .entries
                        .sortedByDescending { it.value.size }
                    // isMobileListeningPlatform is called during composition. When it returns
                    // true, both the channel and category grids switch to one full-width row per
                    // item.
                    ChannelGrid(
                        channels = channels,
                        wide = isWide,
                        mobile = isMobileListeningPlatform(),
                        chinese = isChinese,
                        onOpen = model::openChannel,
                    )
                }

                ListeningPage.CATEGORIES -> {
                    CategoryGrid(
                        wide = isWide,
                        mobile = isMobileListeningPlatform(),
                        onOpen = model::openCategory,
                    )
                }

                ListeningPage.SHOW -> {
                    listeningState.selectedShow?.let { show ->
                        val followed = listeningState.followed.any { it.id == show.id }
                        // The episode count is the larger of the show's own count and the episodes
                        // loaded so far. A show reporting 0 with 25 loaded shows 25; one reporting
                        // 300 with 25 loaded shows 300.
                        ShowHero(
                            show = show,
                            episodeCount = maxOf(show.episodeCount, listeningState.episodes.size),
                            followed = followed,
                            chinese = isChinese,
                            onToggleFollow = { model.toggleFollow(show) },
                        )

                        Spacer(modifier = Modifier.height(20.dp))
                        SectionTitle(if (isChinese) "单集" else "Episodes")
                        // Only busy suppresses this message, unlike the search page. After a
                        // failed load, the error banner and "No episodes found" can both appear.
                        if (listeningState.episodes.isEmpty() && !listeningState.busy) {
                            EmptyListening(if (isChinese) "没有找到单集。" else "No episodes found.")
                        }
                        // Each row's delete callback only records the episode in
                        // pendingSharedEpisode. The confirmation dialog in ListeningScreen does
                        // the actual deleting.
                        listeningState.episodes.forEach { episode ->
                            EpisodeRow(
                                episode = episode,
                                state = listeningState,
                                model = model,
                                player = player,
                                chinese = isChinese,
                            ) { pendingSharedEpisode.value = it }
                        }
                    }
                }

                ListeningPage.EPISODE -> {
                    // If the page is EPISODE but no episode is selected, nothing in this block
                    // renders. Only the header, any error banner and the busy spinner appear.
                    listeningState.selectedEpisode?.let { episode ->
                        PodcastArtwork(
                            url = episode.artworkUrl,
                            title = episode.title,
                            modifier = Modifier.size(if (isWide) 220.dp else 150.dp),
                        )
                        Spacer(modifier = Modifier.height(18.dp))
                        Heading(episode.title)
                        Text(
                            text = episode.showTitle,
                            modifier = Modifier.padding(top = 7.dp),
                            color = Ink.forest,
                        )
                        // Only the first ten characters of publishedAt are shown; shorter strings
                        // are shown whole.
                        Text(
                            text = episode.publishedAt.take(10),
                            modifier = Modifier.padding(top = 5.dp),
                            color = Ink.muted,
                            fontSize = 13.sp,
                        )
                        Spacer(modifier = Modifier.height(20.dp))

                        // An entry in downloadProgress marks a download in flight. It disables the
                        // download button and adds the status bar beneath it.
                        val progress = listeningState.downloadProgress[episode.id]
                        // Pause shows only when this episode is the one loaded and the player is
                        // running. If another episode is playing, this button stays at Play.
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
                            Column(modifier = Modifier.weight(1.2f)) {
                                // downloaded drives the button label. The click handler re-reads
                                // the same list, which gives the same answer within one
                                // composition.
                                val downloaded = listeningState.downloaded.any { it.id == episode.id }
                                OutlinedButton(
                                    onClick = {
                                        // An already downloaded episode asks for deletion instead.
                                        if (listeningState.downloaded.any { it.id == episode.id }) {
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
                                if (progress != null) {
                                    DownloadStatus(progress, isChinese)
                                }
                            }
                            // The fixed 64 dp width leaves the 1 : 1.2 weights of the save and
                            // download controls to split the remaining width.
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
                        // A blank description is replaced by a localised placeholder, so the notes
                        // section is never empty.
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
                    // The empty message sits above a ShowGrid that is still called but draws
                    // nothing for an empty list.
                    if (listeningState.followed.isEmpty()) {
                        EmptyListening(if (isChinese) "还没有关注的播客。" else "No followed shows yet.")
                    }
                    ShowGrid(
                        shows = listeningState.followed,
                        wide = isWide,
                        onOpen = model::openShow,
                    )
                }

                ListeningPage.DOWNLOADS -> {
                    // Downloads and Saved render full EpisodeRow cards, so play, save and delete
                    // work from these lists just as on a show page.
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
                            chinese = isChinese,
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
                            chinese = isChinese,
                        ) { pendingSharedEpisode.value = it }
                    }
                }

                ListeningPage.LOCAL -> {
                    // The Local page has three visible states, all fed by ListeningScreen's scan
                    // effect: an error message, a spinner while neither a library nor an error
                    // exists, and the browser once a library is set. A new scan clears both values
                    // first, so the spinner returns during a rescan.
                    if (localBrowserErrorState.value != null) {
                        EmptyListening(localBrowserErrorState.value ?: "")
                    }
                    if (localLibraryState.value == null && localBrowserErrorState.value == null) {
                        CircularProgressIndicator(color = Ink.forest)
                    }
                    // onRescan only increments the shared counter. The scan effect in
                    // ListeningScreen sees the new value and scans again.
                    localLibraryState.value?.let { library ->
                        LocalAudioBrowser(
                            library = library,
                            chinese = isChinese,
                            wide = isWide,
                            onRescan = { localLibraryRefreshTick += 1 },
                            onSelectCategory = model::openLocalCategory,
                        )
                    }
                }

                // The category page reads the library scanned for the Local page and runs no scan
                // itself. With no library or no selected category, it shows nothing but any scan
                // error.
                ListeningPage.LOCAL_CATEGORY -> {
                    if (localBrowserErrorState.value != null) {
                        EmptyListening(localBrowserErrorState.value ?: "")
                    }
                    localLibraryState.value?.let { library ->
                        listeningState.selectedLocalCategory?.let { category ->
                            LocalAudioCategoryScreen(
                                library = library,
                                state = listeningState,
                                viewModel = model,
                                player = player,
                                chinese = isChinese,
                                selected = category,
                            )
                        }
                    }
                }

                ListeningPage.PLAYER -> {
                    ListeningPlayerScreen(
                        state = listeningState,
                        viewModel = model,
                        player = player,
                        chinese = isChinese,
                        wide = isWide,
                    )
                }
            }

            // The busy spinner comes after the page content at the end of the scrolling column, so
            // on a long page it can be below the visible area.
            if (listeningState.busy) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(16.dp),
                    color = Ink.forest,
                )
            }
            Spacer(modifier = Modifier.height(28.dp))
        }
    }

    // Declared after the Column in the BoxWithConstraints scope, so it draws on top, and align
    // places it at the bottom centre of the whole area.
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
    pendingSharedEpisode.value = null
    model.deleteDownload(episode, player)
}

@Composable
private fun ListeningPlayerScreen(
    state: ListeningState,
    viewModel: ListeningViewModel,
    player: PodcastPlayer,
    chinese: Boolean,
    wide: Boolean,
) {
    // A podcast episode takes priority. When both an episode and a local track are set, the title,
    // artist, artwork, duration, key and play button all follow the episode.
    val episode = state.playingEpisode
    val localTrack = state.localPlayingTrack
    // With nothing loaded, the page shows one message and returns early, drawing no artwork or
    // controls.
    if (episode == null && localTrack == null) {
        EmptyListening(if (chinese) "\u6ca1\u6709\u6b63\u5728\u64ad\u653e\u7684\u97f3\u9891\u3002" else "Nothing is playing.")
        return
    }
    val title = episode?.title ?: localTrack?.title ?: ""
    val artist = episode?.showTitle ?: localTrack?.artist ?: ""
    // Podcast episodes and local tracks keep separate playback flags.
    val playing = if (episode != null) state.isPlaying else state.localIsPlaying

    Spacer(Modifier.height(24.dp))
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        if (episode != null) {
            PodcastArtwork(episode.artworkUrl, title, Modifier.size(if (wide) 280.dp else 240.dp))
        } else {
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
    // A blank artist or show title is replaced by a fixed local-audio label.
    Text(
        artist.ifBlank { if (chinese) "\u672c\u5730\u97f3\u9891" else "Local audio" },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        color = Ink.muted,
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
    )
    // The album line appears only for a local track with a non-blank album; an episode never adds
    // one here.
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
    // Episodes pass their stored duration as the fallback used until the player reports one. Local
    // tracks pass 0, so their seek bar stays disabled until the player itself reports a length.
    PlaybackSeekBar(player, viewModel, playbackKey, episode?.durationMillis ?: 0L)
    Spacer(Modifier.height(32.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The skip buttons pass a relative offset of -15 or +15 to the view model, which performs
        // the seek on the player.
        OutlinedButton(onClick = { viewModel.skipBy(-15, player) }) {
            Text(if (chinese) "\u540e\u9000 15 \u79d2" else "\u21b6 15s", color = Ink.forest)
        }
        // One button serves both kinds of media and routes to the podcast or local toggle. The
        // playing flag chosen above already matches whichever one is shown, so the icon agrees
        // with the action.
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

@Composable
private fun MiniPlaybackProgress(
    player: PodcastPlayer,
    mediaKey: String,
    fallbackDurationMillis: Long = 0L
) {
    // Shares its polling with the seek bar. Progress is passed as a lambda, so the indicator reads
    // timing.fraction when it draws.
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
    // Holds the thumb position while the user drags; null means the thumb follows the player.
    // Keying on mediaKey drops a half-finished drag when a different item starts.
    var draggingFraction by remember(mediaKey) { mutableStateOf<Float?>(null) }
    Spacer(Modifier.height(24.dp))
    // While a drag is in progress the slider shows the drag value, so the 500 ms polling cannot
    // pull the thumb back under the user's finger. The seek is sent only once, when the drag
    // finishes.
    Slider(
        value = draggingFraction ?: timing.fraction,
        onValueChange = { draggingFraction = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = timing.durationMillis > 0L,
        onValueChangeFinished = {
            val targetFraction = draggingFraction
            if (targetFraction != null) {
                // The fraction maps onto the polled duration: 0.25 of 240000 ms seeks to 60000 ms.
                // The view model seeks and saves the new position at once.
                model.seekTo((targetFraction * timing.durationMillis).toLong().coerceAtLeast(0L), player)
            }
            draggingFraction = null
        }
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // The left label previews the drag target and otherwise shows the polled position. For
        // example, dragging to 0.5 of a 3,600,000 ms duration shows 30:00.
        Text(
            playbackTime(draggingFraction?.let { (it * timing.durationMillis).toLong() } ?: timing.positionMillis),
            color = Ink.muted,
            fontSize = 12.sp
        )
        // A zero duration means unknown and shows --:--. The slider above is disabled in the same
        // case.
        Text(if (timing.durationMillis > 0L) playbackTime(timing.durationMillis) else "--:--", color = Ink.muted, fontSize = 12.sp)
    }
}

@Composable
private fun rememberPlaybackTiming(
    player: PodcastPlayer,
    mediaKey: String,
    fallbackDurationMillis: Long = 0L
): PlaybackTiming {
    // The value resets to a fresh PlaybackTiming for each new player or mediaKey, so a newly
    // started item does not keep showing the previous item's numbers.
    var timing by remember(player, mediaKey) { mutableStateOf(PlaybackTiming()) }
    // The loop runs until the effect leaves composition or a key changes. A new fallback duration
    // restarts the polling without resetting the value.
    LaunchedEffect(player, mediaKey, fallbackDurationMillis) {
        // Polls the player twice a second; falls back to the given duration while the player reports none.
        while (true) {
            // A player reporting 0 for an episode whose fallback is 1,800,000 ms yields a duration
            // of 1,800,000. Negative positions and durations are clamped to 0.
            val duration = player.durationMillis().takeIf { it > 0L } ?: fallbackDurationMillis
            timing = PlaybackTiming(player.positionMillis().coerceAtLeast(0L), duration.coerceAtLeast(0L))
            delay(500)
        }
    }
    // Each assignment to timing recomposes the caller, so the seek bar and mini bars refresh about
    // every 500 ms.
    return timing
}

private fun seekValue(scrubValue: MutableState<Float?>): Float? = scrubValue.value

// Seeks to the scrubbed fraction of the episode, then clears the scrub value.
private fun commitSeek(
    scrubValue: MutableState<Float?>,
    model: ListeningViewModel,
    timing: PlaybackTiming,
    player: PodcastPlayer
) {
    seekValue(scrubValue)?.let { model.seekTo((it * timing.durationMillis).toLong(), player) }
    scrubValue.value = null
}

/**
 * Formats milliseconds as m:ss, or as h:mm:ss from one hour up. 3,725,000 ms is 3,725 s, giving
 * 1:02:05, and 65,000 ms gives 1:05. Negative input counts as 0 and yields 0:00. Leftover
 * milliseconds are dropped, so 59,999 ms shows 0:59.
 */
private fun playbackTime(milliseconds: Long): String {
    val total = milliseconds.coerceAtLeast(0L) / 1_000L
    val hours = total / 3_600L
    val minutes = (total % 3_600L) / 60L
    val seconds = total % 60L
    return if (hours > 0L) {
        "$hours:${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
    } else {
        "$minutes:${seconds.toString().padStart(2, '0')}"
    }
}

/**
 * Turns each notice the view model emits into snackbar text. The when has no else branch, so a new
 * ListeningNotice value will not compile until it gets a message here.
 */
fun ListeningNotice.message(chinese: Boolean): String = when (this) {
    ListeningNotice.FOLLOWED -> if (chinese) "已关注播客" else "Podcast followed"
    ListeningNotice.UNFOLLOWED -> if (chinese) "已取消关注" else "Podcast unfollowed"
    ListeningNotice.SAVED -> if (chinese) "已保存单集" else "Episode saved"
    ListeningNotice.UNSAVED -> if (chinese) "已取消保存" else "Episode removed from Saved"
    ListeningNotice.DOWNLOAD_FINISHED -> if (chinese) "单集下载完成" else "Episode download complete"
    ListeningNotice.WIFI_REQUIRED -> if (chinese) "请连接 Wi-Fi 后再下载，或在个人资料中关闭“仅通过 Wi-Fi 下载”。" else "Connect to Wi-Fi to download, or turn off Wi-Fi only in Profile."
}

/**
 * The active tab is a filled forest button and the other an outlined muted one. Both take equal
 * width, and tapping the active tab still calls its action.
 */
@Composable
private fun ListeningRootTabs(selectLocal: Boolean, zh: Boolean, onPodcast: () -> Unit, onLocal: () -> Unit) = Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    if (selectLocal) { OutlinedButton(onPodcast, Modifier.weight(1f)) { Text(if (zh) "播客" else "Podcast", color = Ink.muted) }; Button(onLocal, Modifier.weight(1f), colors = ButtonDefaults.buttonColors(Ink.forest, Ink.paper)) { Text(if (zh) "本地" else "Local") } }
    else { Button(onPodcast, Modifier.weight(1f), colors = ButtonDefaults.buttonColors(Ink.forest, Ink.paper)) { Text(if (zh) "播客" else "Podcast") }; OutlinedButton(onLocal, Modifier.weight(1f)) { Text(if (zh) "本地" else "Local", color = Ink.muted) } }
}

@Composable
private fun ListeningLink(
    icon: ListeningIcon,
    title: String,
    onClick: () -> Unit,
) {
    // The whole row is the click target. Padding is applied after clickable, so the touch area
    // includes the 7 dp vertical padding.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
            Icon(listeningIcon(icon), null, Modifier.size(26.dp), tint = Ink.navy)
        }
        Text(
            title,
            Modifier.weight(1f).padding(start = 14.dp),
            color = Ink.navy,
            fontSize = 19.sp,
            fontFamily = FontFamily.Serif,
        )
        Icon(listeningIcon(ListeningIcon.Chevron), null, Modifier.size(22.dp), tint = Ink.muted)
    }
}

/**
 * Fallback header text for each page in both languages. Each when lists every ListeningPage, so a
 * new page needs a title here in both branches before the code compiles.
 */
private fun pageTitle(
    page: ListeningPage,
    isChinese: Boolean,
): String =
    if (isChinese) {
        when (page) {
            ListeningPage.HOME -> "收听"
            ListeningPage.SEARCH -> "搜索"
            ListeningPage.TRENDING -> "热门"
            ListeningPage.SHOWS -> "节目"
            ListeningPage.CHANNELS -> "频道"
            ListeningPage.CATEGORIES -> "分类"
            ListeningPage.FOLLOWING -> "已关注"
            ListeningPage.DOWNLOADS -> "已下载"
            ListeningPage.SAVED -> "已保存单集"
            ListeningPage.PLAYER -> "正在播放"
            ListeningPage.LOCAL -> "本地音频"
            ListeningPage.LOCAL_CATEGORY -> "本地音频"
            ListeningPage.BROWSE -> "播客"
            ListeningPage.SHOW -> "播客详情"
            ListeningPage.EPISODE -> "单集详情"
        }
    } else {
        when (page) {
            ListeningPage.HOME -> "Listening"
            ListeningPage.SEARCH -> "Search"
            ListeningPage.TRENDING -> "Trending"
            ListeningPage.SHOWS -> "Shows"
            ListeningPage.CHANNELS -> "Channels"
            ListeningPage.CATEGORIES -> "Categories"
            ListeningPage.FOLLOWING -> "Following"
            ListeningPage.DOWNLOADS -> "Downloads"
            ListeningPage.SAVED -> "Saved Episodes"
            ListeningPage.PLAYER -> "Now Playing"
            ListeningPage.LOCAL -> "Local"
            ListeningPage.LOCAL_CATEGORY -> "Local audio"
            ListeningPage.BROWSE -> "Podcasts"
            ListeningPage.SHOW -> "Podcast Details"
            ListeningPage.EPISODE -> "Episode Details"
        }
    }

/**
 * Looks like a search field but is only a clickable row. Tapping it calls onClick, which opens the
 * search page with the real text field.
 */
@Composable
private fun SearchEntry(
    isChinese: Boolean,
    onClick: () -> Unit,
) {
    val label = if (isChinese) "搜索播客" else "Search podcasts"
    Row(
        Modifier
            .fillMaxWidth()
            .border(1.dp, Ink.hairline, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(listeningIcon(ListeningIcon.Search), null, Modifier.size(23.dp), tint = Ink.muted)
        Text(label, Modifier.padding(start = 12.dp), color = Ink.muted, fontSize = 16.sp)
    }
}

/**
 * Twelve fixed category names. The same strings are passed to onOpen and matched in
 * categorySymbol, so a name must match a branch there exactly to get its own symbol.
 */
private val categories = listOf(
    "News", "Education", "Technology", "Business",
    "Science", "History", "Arts", "Comedy",
    "Health & Fitness", "Society & Culture", "Sports", "True Crime"
)

// Lays out the category tiles one per line on mobile, otherwise in rows of two or four.
@Composable
private fun CategoryGrid(wide: Boolean, mobile: Boolean, onOpen: (String) -> Unit) {
    // On mobile each category is a full-width row, and the function returns early, skipping the
    // grid path.
    if (mobile) {
        categories.forEach { category ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
                    .clip(RoundedCornerShape(16.dp)).background(Ink.paper)
                    .border(1.dp, Ink.hairline, RoundedCornerShape(16.dp))
                    .clickable { onOpen(category) }.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier.size(48.dp).background(Ink.mist, RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center
                ) { Text(categorySymbol(category), fontSize = 25.sp) }
                Text(
                    category, color = Ink.navy, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Serif, modifier = Modifier.weight(1f).padding(start = 14.dp)
                )
                Icon(
                    listeningIcon(ListeningIcon.Chevron), null,
                    tint = Ink.muted, modifier = Modifier.size(20.dp)
                )
            }
        }
        return
    }
    // Twelve categories split evenly into three rows of four or six rows of two. The trailing
    // spacer loop only matters if the list length stops being a multiple of perRow.
    val perRow = if (wide) 4 else 2
    categories.chunked(perRow).forEach { row ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            row.forEach { category ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .height(142.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Ink.paper)
                        .border(1.dp, Ink.hairline, RoundedCornerShape(16.dp))
                        .clickable { onOpen(category) }.padding(14.dp)
                ) {
                    Box(
                        modifier = Modifier.size(48.dp).background(Ink.mist, RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center
                    ) { Text(categorySymbol(category), fontSize = 25.sp) }
                    Spacer(Modifier.height(12.dp))
                    Text(
                        category, color = Ink.navy, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Serif, maxLines = 2, overflow = TextOverflow.Ellipsis
                    )
                }
            }
            repeat(perRow - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

// Lays out podcast channels as tall cards in two or four columns, or as full-width rows on mobile.
@Composable
private fun ChannelGrid(
    channels: List<Map.Entry<String, List<PodcastShow>>>,
    wide: Boolean,
    mobile: Boolean,
    chinese: Boolean,
    onOpen: (String) -> Unit,
) {
    // perRow is computed before the mobile branch, but only the grid path below uses it.
    val perRow = if (wide) 4 else 2
    if (mobile) {
        channels.forEach { (channel, shelf) ->
            val open = remember(channel, onOpen) { { onOpen(channel) } }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Ink.paper)
                    .border(1.dp, Ink.hairline, RoundedCornerShape(16.dp))
                    .clickable(onClick = open)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The channel's first show supplies the artwork. firstOrNull guards the lookup,
                // and a blank URL makes PodcastArtwork draw its placeholder.
                val show = shelf.firstOrNull()
                PodcastArtwork(show?.artworkUrl ?: "", channel, Modifier.size(52.dp))
                Column(Modifier.weight(1f).padding(start = 14.dp)) {
                    Text(
                        channel,
                        color = Ink.navy,
                        fontSize = 18.sp,
                        fontFamily = FontFamily.Serif,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // English pluralises only for counts other than one ("1 podcast", "2
                    // podcasts"); Chinese uses one form for every count.
                    Text(
                        if (chinese) "${shelf.size} 个播客" else "${shelf.size} ${if (shelf.size == 1) "podcast" else "podcasts"}",
                        color = Ink.muted,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
                Icon(listeningIcon(ListeningIcon.Chevron), null, Modifier.size(20.dp), tint = Ink.muted)
            }
        }
        return
    }
    // Grid path: seven channels at perRow 4 give rows of 4 and 3, and the second row gets one
    // weighted spacer.
    channels.chunked(perRow).forEach { rowChannels ->
        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            rowChannels.forEach { (channel, shelf) ->
                val open = remember(channel, onOpen) { { onOpen(channel) } }
                Column(
                    Modifier
                        .weight(1f)
                        .height(164.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Ink.paper)
                        .border(1.dp, Ink.hairline, RoundedCornerShape(16.dp))
                        .clickable(onClick = open)
                        .padding(14.dp),
                ) {
                    val show = shelf.firstOrNull()
                    PodcastArtwork(show?.artworkUrl ?: "", channel, Modifier.size(52.dp))
                    Spacer(Modifier.height(10.dp))
                    Text(
                        channel,
                        color = Ink.navy,
                        fontSize = 17.sp,
                        fontFamily = FontFamily.Serif,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        if (chinese) "${shelf.size} 个播客" else "${shelf.size} ${if (shelf.size == 1) "podcast" else "podcasts"}",
                        color = Ink.muted,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
            }
            // Pad a short last row so its cards keep the same width as full rows.
            repeat(perRow - rowChannels.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

// Maps a podcast category to an emoji symbol; unknown categories get a microphone.
private fun categorySymbol(category: String): String = when (category) {
    "Sports" -> "\u26bd"
    "History" -> "\ud83c\udfdb\ufe0f"
    "Business" -> "\ud83d\udcbc"
    "True Crime" -> "\ud83d\udd0e"
    "Health & Fitness" -> "\ud83d\udc9a"
    "Science" -> "\ud83d\udd2c"
    "Arts" -> "\ud83c\udfa8"
    "News" -> "\ud83d\udcf0"
    "Technology" -> "\ud83d\udcbb"
    "Education" -> "\ud83d\udcda"
    "Comedy" -> "\ud83c\udfad"
    "Society & Culture" -> "\ud83d\udc65"
    else -> "\ud83c\udf99\ufe0f"
}

@Composable
private fun EmptyListening(message: String) {
    // One muted, padded message used for every empty, no-result and scan-error placeholder on
    // these pages.
    Text(message, color = Ink.muted, modifier = Modifier.padding(20.dp))
}

@Composable
private fun PodcastArtwork(url: String, title: String, modifier: Modifier) {
    // The image cache comes from a composition local and may be null. In that case, artwork loads
    // straight from the URL.
    val imageCache: ImageCacheRepository? = LocalImageCacheRepository.current
    // Both pieces of state are keyed on url and cache, so a new URL starts unresolved with no
    // bytes instead of showing the previous image.
    val imageBytes = remember(url, imageCache) { mutableStateOf<ByteArray?>(null) }
    val resolved = remember(url, imageCache) { mutableStateOf(false) }
    LaunchedEffect(url, imageCache) {
        // No cache, a disabled cache or a blank URL needs no lookup. Marking the state resolved at
        // once lets the box below decide immediately.
        if (imageCache == null || !imageCache.enabled || url.isBlank()) {
            resolved.value = true
            return@LaunchedEffect
        }
        try {
            imageBytes.value = imageCache.podcastArtwork(url)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Fall back to the source URL when the cache lookup fails.
        }
        // Set after both success and failure, so a failed lookup still falls through to loading
        // the URL.
        resolved.value = true
    }
    Box(
        modifier.background(Ink.mist, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Picks the image model: cached bytes first, then the URL once the lookup has finished or
        // when no usable cache exists. Otherwise it is null and the placeholder shows, so the URL
        // is not requested while the cache lookup is still running.
        val model = imageBytes.value
            ?: if (resolved.value || imageCache == null || !imageCache.enabled) url else null
        // A blank URL always shows the placeholder, even if bytes are present.
        if (model != null && url.isNotBlank()) {
            AsyncImage(
                model = model,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text("♫", color = Ink.forest, fontSize = 30.sp)
        }
    }
}

// Draws the podcast shows as a grid of cards; a short last row is padded with empty cells.
@Composable
private fun ShowGrid(
    shows: List<PodcastShow>,
    wide: Boolean,
    onOpen: (PodcastShow) -> Unit,
) {
    // Example: six shows in four columns make rows of 4 and 2. The second row adds two weighted
    // spacers, so its cards match the width of the first row's cards.
    val columns = if (wide) 4 else 2
    shows.chunked(columns).forEach { row ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            row.forEach { show ->
                Column(modifier = Modifier.weight(1f).clickable { onOpen(show) }) {
                    // aspectRatio(1f) makes each artwork a square as wide as its column.
                    PodcastArtwork(show.artworkUrl, show.title, Modifier.fillMaxWidth().aspectRatio(1f))
                    Text(
                        show.title,
                        modifier = Modifier.padding(top = 7.dp),
                        color = Ink.navy,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        show.author,
                        color = Ink.muted,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/*
 * This file is part of the listening screens. It shows the hero block for a
 * podcast show and the row for one episode, and uses these members declared
 * elsewhere in the same file:
 *
 *   @Composable fun PodcastArtwork(url: String, title: String, modifier: Modifier)
 *   @Composable fun episodeRowContent(model: ListeningViewModel, episode: PodcastEpisode, chinese: Boolean, state: ListeningState, player: PodcastPlayer, onDeleteDownload: (PodcastEpisode) -> Unit)
 */

@Composable
private fun ShowHero(
    show: PodcastShow,
    episodeCount: Int,
    followed: Boolean,
    chinese: Boolean,
    onToggleFollow: () -> Unit,
) {
    // Artwork is fixed at 128 dp, and the text column takes the remaining width, with the follow
    // button aligned to its end.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        PodcastArtwork(show.artworkUrl, show.title, Modifier.size(128.dp))
        Column(Modifier.weight(1f).padding(start = 16.dp)) {
            Text(show.title, color = Ink.navy, fontSize = 23.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif)
            Text(show.author, color = Ink.muted, modifier = Modifier.padding(top = 5.dp))
            Text(show.genre, color = Ink.forest, fontSize = 12.sp, modifier = Modifier.padding(top = 5.dp))
            // English pluralises except for exactly one. The count passed in is already the larger
            // of the reported and loaded episode counts.
            Text(if (chinese) "$episodeCount 集" else "$episodeCount episode${if (episodeCount == 1) "" else "s"}", color = Ink.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 5.dp))
            OutlinedButton(onClick = onToggleFollow, modifier = Modifier.align(Alignment.End).padding(top = 8.dp)) {
                Text(if (followed) (if (chinese) "已关注 ✓" else "Following ✓") else (if (chinese) "+ 关注" else "+ Follow"), maxLines = 1)
            }
        }
    }
    // The description appears only when non-blank, cut to six lines with an ellipsis.
    if (show.description.isNotBlank()) {
        Text(
            show.description, color = Ink.muted, lineHeight = 21.sp,
            modifier = Modifier.padding(vertical = 16.dp),
            maxLines = 6, overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun EpisodeRow(episode: PodcastEpisode, state: ListeningState, model: ListeningViewModel, player: PodcastPlayer, chinese: Boolean, onDeleteDownload: (PodcastEpisode) -> Unit) {
    // Wraps each episode in a PaperCard 10 dp below the previous one. onDeleteDownload is passed
    // through and is only invoked for an episode that is already downloaded.
    PaperCard(modifier = Modifier.padding(top = 10.dp)) {
        EpisodeRowContent(model, episode, chinese, state, player, onDeleteDownload)
    }
}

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
    // The click lambdas are remembered against what they capture, so the same instance is reused
    // until model or episode changes.
    val openEpisode = remember(model, episode) { { model.openEpisode(episode) } }
    // The whole row opens the episode page. The icon buttons on the right handle their own taps
    // before the row sees them.
    Row(Modifier.fillMaxWidth().clickable(onClick = openEpisode), verticalAlignment = Alignment.CenterVertically) {
        PodcastArtwork(episode.artworkUrl, episode.title, Modifier.size(64.dp))
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(episode.title, color = Ink.navy, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only the first ten characters of publishedAt are shown, taking whatever space
                // the Details link leaves.
                Text(episode.publishedAt.take(10), Modifier.weight(1f), color = Ink.muted, fontSize = 11.sp)
                Text(if (useChinese) "详情 ›" else "Details ›", color = Ink.blue, fontSize = 12.sp)
            }
        }
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Saved state is an id match, so the filled icon appears as soon as the view model
            // adds the episode to its saved list.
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
            // An entry in downloadProgress means a download is running. It disables the download
            // button below and shows DownloadStatus under it.
            val progress = state.downloadProgress[episode.id]
            val isDownloaded = state.downloaded.any { it.id == episode.id }
            Column(Modifier.width(96.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // isDownloaded is a key because the lambda captures it. Without that key, the
                // remembered lambda would keep the old value, and a finished download would start
                // another download instead of opening the delete dialog.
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
            // Pause shows only for the episode the player has loaded, and only while it is
            // playing.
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


@Composable
fun ListeningScreen(viewModel: ListeningViewModel, player: PodcastPlayer, chinese: Boolean, modifier: Modifier = Modifier) {
    // collectAsState turns the view model's flow into Compose state. The State object itself goes
    // to ListeningScreenBody, while the delegated state here drives the effects, mini players and
    // dialogs.
    val uiState = viewModel.state.collectAsState()
    val state by uiState

    // The scanner is used only by the scan effect below.
    val scanner: LocalAudioScanner = rememberLocalAudioScanner()

    // Holds the library that the scanner returned, null = no scan result yet.
    val localLibraryState = remember { mutableStateOf<LocalAudioLibrary?>(null) }
    var localLibrary by localLibraryState
    val localScanErrorState = remember { mutableStateOf<String?>(null) }
    var localScanError by localScanErrorState
    // Incrementing this key forces a fresh scan.
    val localScanGenerationState = remember { mutableStateOf(0) }
    var localScanGeneration by localScanGenerationState
    // -1 never equals a generation, which starts at 0, so the first visit to the Local page always
    // scans.
    var lastScannedGeneration by remember { mutableStateOf(-1) }

    // The search text lives here, so it persists while the body switches pages.
    val searchState = remember { mutableStateOf("") }
    var search by searchState
    // Holds the downloaded episode awaiting deletion. Any non-null value opens the delete dialog
    // at the end of this function.
    val episodeState = remember { mutableStateOf<PodcastEpisode?>(null) }
    var episode by episodeState

    val snackbar = remember { SnackbarHostState() }
    // start runs once per view model instance, when this screen first composes with it.
    LaunchedEffect(viewModel) { viewModel.start() }
    // Restarting on chinese makes later snackbars use the current language. collectLatest cancels
    // the handling of one notice when the next arrives, if that handling is still suspended.
    LaunchedEffect(viewModel, chinese) {
        viewModel.notices.collectLatest { ListeningNoticeSnackbar(snackbar, chinese)(it) }
    }
    // Each time the Search page is entered, the field is refilled with the last committed query,
    // discarding text that was typed but not searched.
    LaunchedEffect(state.page) { if (state.page == ListeningPage.SEARCH) search = state.query }

    // Trigger a scan whenever the Local tab is opened, or when localScanGeneration changes.
    LaunchedEffect(state.page, localScanGeneration) {
        // The effect runs on every page or generation change but does nothing off the Local page.
        if (state.page != ListeningPage.LOCAL) return@LaunchedEffect
        // When the current generation was already scanned, returning to Local reuses the last
        // result instead of scanning again.
        if (lastScannedGeneration == localScanGeneration) return@LaunchedEffect
        // Clearing both values first makes the body show its spinner while the scan runs.
        localScanError = null
        localLibrary = null
        try {
            localLibrary = scanner.scan()
        } catch (e: CancellationException) {
            // Rethrown so that leaving the page cancels the scan. lastScannedGeneration is then
            // not updated, so the next visit scans again.
            throw e
        } catch (e: Throwable) {
            // Any other failure becomes the text shown on the Local page. A throwable without a
            // message gets a fixed English text.
            localScanError = e.message ?: "Could not scan local audio"
        }
        // Recorded after both success and failure, so returning to Local shows the same outcome
        // until the generation changes.
        lastScannedGeneration = localScanGeneration
    }

    // The body takes all the height left after the mini players, which sit beneath it at the
    // bottom.
    Column(modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.weight(1f)) {
            ListeningScreenBody(
                snackbar,
                uiState,
                chinese,
                viewModel,
                player,
                searchState,
                episodeState,
                localScanErrorState,
                localLibraryState,
                localScanGenerationState,
            )
        }
        // The episode mini player is hidden on the full player page. Tapping the row opens that
        // page, and the trailing symbol toggles playback without opening it.
        if (state.page != ListeningPage.PLAYER) {
            state.playingEpisode?.let { playingEpisode ->
                Column(Modifier.fillMaxWidth().background(Ink.mist)) {
                    Row(Modifier.fillMaxWidth().clickable { viewModel.openPlayer() }.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        PodcastArtwork(
                            url = playingEpisode.artworkUrl,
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
                        // The trailing symbol reflects state.isPlaying, and its own clickable
                        // toggles this episode's playback.
                        Text(if (state.isPlaying) "\u2161" else "\u25B6", Modifier.clickable { viewModel.togglePlayback(playingEpisode, player) }.padding(12.dp), color = Ink.forest, fontSize = 20.sp)
                    }
                    // Uses the same episode:id key format as the player page. The stored duration
                    // keeps the bar meaningful before the player reports a length.
                    MiniPlaybackProgress(player, "episode:${playingEpisode.id}", playingEpisode.durationMillis)
                }
            }
        }
        // A separate mini player for a local track. Each bar checks only its own field, so with
        // both an episode and a track set, both bars show.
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
                        // Reflects localIsPlaying, the separate flag for local tracks, and toggles
                        // through toggleLocalPlayback.
                        Text(if (state.localIsPlaying) "\u2161" else "\u25B6", Modifier.clickable { viewModel.toggleLocalPlayback(localPlayingTrack, player) }.padding(12.dp), color = Ink.forest, fontSize = 20.sp)
                    }
                    // No fallback duration is passed for local tracks, so the bar depends on the
                    // duration the player reports.
                    MiniPlaybackProgress(player, "local:${localPlayingTrack.id}")
                }
            }
        }
    }
    // Delete confirmation for any episode recorded from the show, episode, Downloads or Saved
    // pages. Dismissing or cancelling only clears it; confirming deletes the download, then clears
    // it.
    episode?.let { pending ->
        AlertDialog(
            onDismissRequest = { episode = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteDownload(pending, player)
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
    // The online-playback prompt is driven by view-model state, not local state. Confirm is
    // disabled while the view model is busy, and both dismiss paths call cancelOnlinePlayback.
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

// Indeterminate bar and a KB count while the total size is unknown, otherwise a percentage.
@Composable
private fun DownloadStatus(
    progress: DownloadProgress,
    chinese: Boolean,
    modifier: Modifier = Modifier
) {
    // A missing or non-positive total counts as unknown, so a reported total of 0 never reaches
    // the divisions below.
    val total = progress.totalBytes?.takeIf { it > 0L }

    Column(
        modifier = modifier.padding(top = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (total == null) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp),
                color = Ink.forest
            )
        } else {
            // The fraction lambda is remembered per progress value and total. The bar calls it to
            // read the fraction, clamped to 0..1.
            val fraction = remember(progress, total) {
                { (progress.receivedBytes.toFloat() / total.toFloat()).coerceIn(0f, 1f) }
            }
            LinearProgressIndicator(
                progress = fraction,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp),
                color = Ink.forest
            )
        }

        val label = if (total == null) {
            // With an unknown size, the label shows whole kilobytes received: 512,000 bytes gives
            // 500 KB.
            val received = progress.receivedBytes / 1024L
            "$received KB"
        } else {
            // With a known size, the label shows an integer percent: 512,000 of 2,048,000 bytes
            // gives 25%. Values outside 0..100 are clamped.
            val percent = (progress.receivedBytes * 100L / total).coerceIn(0L, 100L)
            "$percent%"
        }
        Text(
            text = "$label ${if (chinese) "已下载" else "downloaded"}",
            color = Ink.muted,
            fontSize = 10.sp,
            maxLines = 1
        )
    }
}
