/*
 * Builds the app's object graph inside one composable. Local book and image caches feed
 * GalneRelRepository, which feeds StudyViewModel, while a PodcastRepository for the current user
 * feeds ListeningViewModel and a shared audio player. The study state's language, user and screen
 * drive side effects: the host is told the language, playback stops when signed out, and the
 * podcast repository is chosen per user. Files from ExternalFileInbox wait until a signed-in user
 * is on a main screen. They are then routed to an error report, to audio playback or to EPUB
 * import, and the request is cleared. The result is shown through StudyApp, whose listening,
 * profile and premium slots are filled from these models.
 */
package com.cyvilio.galnerel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.cyvilio.galnerel.data.ConnectionSettings
import com.cyvilio.galnerel.data.ImageCacheRepository
import com.cyvilio.galnerel.data.LocalEpubRepository
import com.cyvilio.galnerel.data.MemorySessionStore
import com.cyvilio.galnerel.data.PodcastRepository
import com.cyvilio.galnerel.data.PremiumBilling
import com.cyvilio.galnerel.data.ServerEnvironment
import com.cyvilio.galnerel.data.SessionStore
import com.cyvilio.galnerel.data.GalneRelRepository
import com.cyvilio.galnerel.listening.ListeningScreen
import com.cyvilio.galnerel.listening.ListeningViewModel
import com.cyvilio.galnerel.listening.LocalAudioTrack
import com.cyvilio.galnerel.listening.createPodcastPlayer
import com.cyvilio.galnerel.listening.rememberPodcastWifiChecker
import com.cyvilio.galnerel.profile.PremiumPaywall
import com.cyvilio.galnerel.profile.ProfileScreen
import com.cyvilio.galnerel.study.LocalImageCacheRepository
import com.cyvilio.galnerel.study.StudyApp
import com.cyvilio.galnerel.study.StudyScreen
import com.cyvilio.galnerel.study.StudyViewModel

/**
 * Unlike productionConnection, this passes no environment, so ConnectionSettings' default
 * environment applies.
 */
fun localConnection(host: String) = ConnectionSettings("http://$host:8788/api/galnerel/v1")
fun productionConnection() = ConnectionSettings(
    "https://api.reader.example/api/galnerel/v1",
    ServerEnvironment.PRODUCTION,
)

/**
 * When store is null, sessions live only in an in-memory store. debugMode both allows the
 * development environment at developmentUrl and is passed to StudyViewModel.
 */
@Composable
fun App(
    store: SessionStore? = null,
    defaults: ConnectionSettings = productionConnection(),
    developmentUrl: String = localConnection("127.0.0.1").apiBaseUrl,
    debugMode: Boolean = false,
    billing: PremiumBilling? = null,
    onLanguageChanged: (String) -> Unit = {},
) {
    // Remembered so the fallback store survives recomposition; it is used only while store is
    // null.
    val memory = remember { MemorySessionStore() }
    val localBooks = rememberLocalBookBlobStore()
    val imageCache = rememberImageFileCache()
    val imageCacheRepository = remember(imageCache) { ImageCacheRepository(imageCache) }
    val epubRepository = remember(localBooks) { LocalEpubRepository(localBooks) }
    // A change in any key builds a new repository, and through the keys below a new StudyViewModel
    // as well, so the study state starts over.
    val repository = remember(store, defaults, developmentUrl, debugMode, epubRepository, imageCacheRepository) {
        GalneRelRepository(
            store ?: memory,
            defaults,
            developmentApiBaseUrl = developmentUrl,
            allowDevelopmentEnvironment = debugMode,
            localBooks = epubRepository,
            imageCache = imageCacheRepository,
        )
    }
    val scope = rememberCoroutineScope()
    val model = remember(repository, scope, debugMode, billing) { StudyViewModel(repository, scope, debugMode, billing) }
    val state by model.state.collectAsState()
    // Also runs on first composition, so the host learns the starting language, not only later
    // changes.
    LaunchedEffect(state.preferences.appLanguage) {
        onLanguageChanged(state.preferences.appLanguage)
    }
    // Keyed by user id, so each user gets their own podcast storage, and signed-out use shares the
    // "signed-out" owner. A new repository also builds a new listening model.
    val podcastRepository = remember(
        localBooks,
        state.user?.id,
    ) {
        PodcastRepository(
            blobs = localBooks,
            ownerId = state.user?.id ?: "signed-out",
        )
    }
    val wifiChecker = rememberPodcastWifiChecker()
    val listeningModel = remember(podcastRepository, scope, wifiChecker) {
        ListeningViewModel(podcastRepository, scope, wifiChecker)
    }
    // Closes the old listening model when it is replaced, for example after a user switch, or when
    // App leaves composition.
    DisposableEffect(listeningModel) {
        onDispose { listeningModel.close() }
    }
    val audioPlayer = createPodcastPlayer()
    val externalRequest by ExternalFileInbox.requests.collectAsState()
    // The listener is detached in onDispose before the next player/model pair attaches, so a
    // replaced model stops getting system playback callbacks.
    DisposableEffect(audioPlayer, listeningModel) {
        audioPlayer.setPlaybackListener(listeningModel::onSystemPlaybackChanged)
        onDispose {
            audioPlayer.setPlaybackListener(null)
        }
    }
    // Kept separate so the player is closed only when the player itself changes, not when only the
    // listening model is swapped.
    DisposableEffect(audioPlayer) {
        onDispose { audioPlayer.close() }
    }
    LaunchedEffect(listeningModel) {
        listeningModel.loadDownloadPreference()
    }
    // Runs on every change of user id, including the first. Playback stops only when no user is
    // signed in.
    LaunchedEffect(state.user?.id) {
        if (state.user == null) audioPlayer.stop()
    }
    LaunchedEffect(model) { model.start() }
    // Files opened from outside the app are handled once a signed-in user is on a main screen.
    LaunchedEffect(
        externalRequest?.id,
        state.screen,
        state.user?.id,
    ) {
        // The effect re-runs whenever the request, screen or user changes. An early return leaves
        // the request in the inbox, so it is handled on the first run that meets both conditions.
        val request = externalRequest ?: return@LaunchedEffect
        val authenticated = state.user != null
        val ready = state.screen in setOf(
            StudyScreen.TODAY,
            StudyScreen.HISTORY,
            StudyScreen.LIBRARY,
            StudyScreen.LISTENING,
            StudyScreen.SETTINGS,
        )
        if (!authenticated || !ready) return@LaunchedEffect
        try {
            when {
                // An error reported with the request wins over its file type and goes down the
                // same reporting path as a thrown failure.
                request.error != null -> model.reportImportError(IllegalStateException(request.error))
                // Anything that is not EPUB is treated as audio. For "song.mp3" the title is
                // "song". For ".mp3" the stripped name is blank, so the title falls back to
                // ".mp3". A name with no dot is used whole.
                !request.isEpub -> {
                    model.showListening()
                    listeningModel.openExternalAudio(
                        LocalAudioTrack(
                            id = "file:${request.location}",
                            title = request.fileName.substringBeforeLast('.').ifBlank { request.fileName },
                            artist = "",
                            album = "",
                            genre = "",
                            trackNumber = 0,
                            folder = "Imported audio",
                            location = request.location,
                        ),
                        audioPlayer,
                    )
                }
                else -> {
                    // Reading or importing may throw; the catch below reports it like any other
                    // import failure.
                    val bytes = readExternalEpub(request.location)
                    model.importEpub(request.fileName, bytes, openAfterImport = true)
                }
            }
        } catch (error: Throwable) {
            model.reportImportError(error)
        } finally {
            // Clearing in finally removes the request even after a failure, so a bad file is not
            // tried again on every re-run.
            ExternalFileInbox.clear(request.id)
        }
    }
    // Every composable under StudyApp, including the slot contents, reads the image cache from
    // this provider.
    CompositionLocalProvider(LocalImageCacheRepository provides imageCacheRepository) {
        StudyApp(
            viewModel = model,
            listeningContent = {
                ListeningScreen(
                    viewModel = listeningModel,
                    player = audioPlayer,
                    chinese = state.preferences.appLanguage == "zh-CN",
                )
            },
            profileContent = {
                val listeningState by listeningModel.state.collectAsState()
                ProfileScreen(
                    state = state,
                    model = model,
                    imageCache = imageCacheRepository,
                    downloadOverWifiOnly = listeningState.downloadOverWifiOnly,
                    onDownloadWifiOnlyChanged = listeningModel::setDownloadOverWifiOnly,
                )
            },
            premiumContent = {
                PremiumPaywall(
                    state = state,
                    onBack = model::back,
                    onPurchase = model::purchasePremium,
                    onRestore = model::restorePremium,
                    onManage = model::managePremium,
                )
            },
        )
    }
}
