/*
 * Builds the study feature's screen tree in Compose. StudyApp collects the view model's state flow
 * and keeps dialog and sheet flags in remembered MutableState holders. It runs effects keyed on
 * the current screen and hands state, flags and caller-supplied content to studyAppBody.
 * studyAppBody picks the screen composable, shows a sidebar or bottom tabs by width, draws the
 * error or notice banner and layers the sheets and the level dialog on top. Learner actions go
 * back to StudyViewModel as method calls, and the local flags are shared by passing the holders
 * themselves down so that child callbacks can write them.
 */
package com.cyvilio.galnerel.study

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberUpdatedState
import com.cyvilio.galnerel.library.BookReaderScreen
import com.cyvilio.galnerel.library.LibraryScreen
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilio.galnerel.model.WordOfDay
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.compose.PickerResultLauncher
import io.github.vinceglb.filekit.dialogs.compose.rememberFilePickerLauncher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Root of the study feature: collects the view model's state, runs the per-screen effects and
 * hosts the epub picker.
 *
 * [listeningContent], [profileContent] and [premiumContent] are contents supplied by the caller.
 */
@Composable
internal fun StudyApp(
    viewModel: StudyViewModel,
    listeningContent: @Composable () -> Unit = {},
    profileContent: @Composable () -> Unit = {},
    premiumContent: @Composable () -> Unit = {},
) {
    // collectAsState recomposes StudyApp on every emission of viewModel.state, and each effect
    // below reads the screen, today and preferences fields from this snapshot.
    val state by viewModel.state.collectAsState()
    // The in-app dictionary applies only to the tapped word, so it is local UI state: opening a
    // word here never rewrites the shared State and closing it needs no round-trip.
    val dictionaryWordState = remember { mutableStateOf<String?>(null) }
    // The holder and its delegate are one object: StudyApp writes through the delegate and
    // studyAppBody writes through the holder, so both always see the same value.
    var dictionaryWord by dictionaryWordState
    // The word-of-the-day expand toggle is local UI state; it closes when Today is left.
    val wordOfDayOpenState = remember { mutableStateOf(false) }
    var wordOfDayOpen by wordOfDayOpenState
    // The Today tab's level picker dialog — opened automatically when the learner runs out
    // of stories at their level. Local UI state: opening it never round-trips through the
    // shared State.
    val levelPickerOpenState = remember { mutableStateOf(false) }
    var levelPickerOpen by levelPickerOpenState
    // The level the "no more stories" prompt already fired for. Keyed by the level so the
    // prompt does not re-open after the learner declines it, yet it fires again for any
    // other level they land on empty. Local: it is a property of the dialog's lifecycle.
    val promptedLevelState = remember { mutableStateOf<String?>(null) }
    var promptedLevel by promptedLevelState
    // Open/closed flag of the sheet, kept as local UI state.
    val sheetOpen = remember { mutableStateOf(false) }
    // The scope belongs to this composition, so an import coroutine started from the picker is
    // cancelled if StudyApp leaves the composition.
    val scope = rememberCoroutineScope()
    // Picks an .epub file from the device to import. The picker must be launched from this
    // composable, so it is remembered here and the result is forwarded to the viewModel.
    val epubPicker = rememberFilePickerLauncher(
        type = FileKitType.File(listOf("epub")),
        onFailure = { error -> viewModel.reportImportError(error) },
        onResult = { file ->
            // The picker can come back empty when the learner cancels — that is not an
            // error, so nothing is sent on and no message is surfaced.
            if (file != null) scope.launch { importEpubFile(file, viewModel) }
        },
    )

    // This runs once per screen change. Clearing the dictionary word anywhere but READER and
    // BOOK_READER keeps the dictionary sheet from following the learner to another screen. For
    // example, going from READER to LIBRARY sets dictionaryWord to null, and leaving TODAY closes
    // both the word-of-the-day sheet and the level picker.
    LaunchedEffect(state.screen) {
        if (state.screen !in listOf(StudyScreen.READER, StudyScreen.BOOK_READER)) {
            dictionaryWord = null
        }
        if (state.screen != StudyScreen.TODAY) wordOfDayOpen = false
        if (state.screen != StudyScreen.TODAY) levelPickerOpen = false
    }
    // Open the level picker when the learner lands on Today with nothing left at their level.
    LaunchedEffect(state.screen, state.today?.noMoreStories, state.preferences.cefrLevel) {
        // The level is read when the effect starts, so a level change in preferences restarts the
        // effect with the new value. When today is null, the `== true` test is false and no prompt
        // opens.
        val level = state.preferences.cefrLevel
        if (
            state.screen == StudyScreen.TODAY &&
            state.today?.noMoreStories == true &&
            promptedLevel != level
        ) {
            // The level is recorded before the dialog opens, so later reruns for the same level,
            // such as a return to TODAY or a change in noMoreStories, fail the promptedLevel check
            // and leave the dialog closed.
            promptedLevel = level
            levelPickerOpen = true
        }
    }
    // Leave the splash screen after three seconds.
    LaunchedEffect(viewModel, state.screen) {
        // Changing the screen restarts this effect and cancels the pending delay. If SPLASH is
        // left early, continueFromSplash is never called for that visit.
        if (state.screen == StudyScreen.SPLASH) {
            delay(3_000)
            viewModel.continueFromSplash()
        }
    }
    StudyTheme {
        // The holders are passed rather than their values, so callbacks inside the body can open
        // or close sheets and dialogs that StudyApp also reads and resets.
        studyAppBody(viewModel, state, sheetOpen, epubPicker, listeningContent, premiumContent, profileContent, wordOfDayOpenState, levelPickerOpenState, dictionaryWordState, promptedLevelState)
    }
}

/**
 * A full-width sidebar entry. The bottom padding comes before the background, so the 8dp gap sits
 * outside the tinted rounded area. The inner padding comes after clickable, so the whole tinted
 * box takes taps. Active entries use the mist background, forest icon and semibold deep-forest
 * label.
 */
@Composable
private fun DesktopNavItem(icon: NavigationIcon, label: String, active: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .background(if (active) Ink.mist else Ink.paper, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(navigationIcon(icon, active), null, Modifier.size(20.dp), if (active) Ink.forest else Ink.muted)
        Text(label, Modifier.padding(start = 14.dp), if (active) Ink.deepForest else Ink.muted, fontSize = 15.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/**
 * RowScope is passed in so that weight(1f) can be used here. Each tab takes an equal share of the
 * row, so the four tabs each get a quarter of the width. Labels are kept to one line and
 * ellipsized rather than wrapped.
 */
@Composable
private fun BottomTab(scope: RowScope, icon: NavigationIcon, label: String, active: Boolean, onClick: () -> Unit) {
    Column(
        modifier = with(scope) { Modifier.weight(1f) }.clickable(onClick = onClick).padding(horizontal = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(navigationIcon(icon, active), null, Modifier.size(22.dp), if (active) Ink.forest else Ink.muted)
        Text(
            label,
            color = if (active) Ink.forest else Ink.muted,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * Closes the menu before launching the picker. The label reads the latest state through the State
 * holder to choose English or Chinese text.
 */
@Composable
private fun ColumnScope.ImportEpubMenuItem(
    launcher: PickerResultLauncher,
    state: State<StudyUiState>,
    importMenuOpen: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text(t(state.value, "Import EPUB", "导入 EPUB")) },
        onClick = {
            importMenuOpen.value = false
            launcher.launch()
        },
    )
}

/**
 * The holder is read at click time, so the check uses the current screen. TODAY and HISTORY count
 * as already being on Study, so tapping the tab from HISTORY stays there, and any other screen
 * switches to TODAY.
 */
private fun ensureTodayScreen(
    model: StudyViewModel,
    state: State<StudyUiState>,
) {
    if (state.value.screen !in listOf(StudyScreen.TODAY, StudyScreen.HISTORY)) {
        model.showToday()
    }
}

/**
 * Unwraps the State holder so the sheet gets the newest state value.
 */
@Composable
private fun ColumnScope.WordOfDaySheetContent(
    day: WordOfDay,
    state: State<StudyUiState>,
) {
    WiktionaryWordOfDaySheet(
        day,
        state.value,
    )
}

/**
 * Updates the dialog's highlighted choice and closes the picker through the passed holder. The
 * profile is only updated when the choice differs from the stored level. For example, with B1
 * stored, choosing B1 just closes the dialog, while choosing A2 copies the preferences with
 * cefrLevel = A2.
 */
private fun onLevelChosen(
    model: StudyViewModel,
    levelState: MutableState<String>,
    levelMenuOpen: MutableState<Boolean>,
    state: State<StudyUiState>,
    level: String,
) {
    levelState.value = level
    levelMenuOpen.value = false
    if (level != state.value.preferences.cefrLevel) {
        model.updateProfilePreferences { it.copy(cefrLevel = level) }
    }
}

/**
 * The word callback writes into the shared dictionary holder. Once it is non-null, studyAppBody
 * hides this vocabulary sheet and shows the dictionary sheet for that word.
 */
@Composable
private fun ColumnScope.VocabularyMeaningContent(
    model: StudyViewModel,
    state: State<StudyUiState>,
    selectedWord: MutableState<String?>,
) {
    VocabularyMeaningSheet(
        state.value,
        model,
        { selectedWord.value = it },
    )
}

/**
 * The sheet's Chinese flag is true only when the stored app language equals "zh-CN".
 */
@Composable
private fun ColumnScope.OfflineDictionaryContent(
    word: String,
    state: State<StudyUiState>,
) {
    OfflineDictionarySheet(
        word,
        state.value.preferences.appLanguage == "zh-CN",
    )
}

/**
 * A fixed 236dp column with the app name and four entries. Study is active on eight screens:
 * TODAY, HISTORY, READER, CARD, WORD_DETAIL, PRACTICE, RESULT and REVIEWS. Library is active on
 * LIBRARY and BOOK_READER, and Profile only on SETTINGS, so on PROMOTION no entry is highlighted.
 */
@Composable
private fun DesktopSidebar(
    state: StudyUiState,
    model: StudyViewModel,
) {
    Column(
        modifier =
        Modifier
            .width(236.dp)
            .fillMaxSize()
            .background(Ink.paper)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = appName(state),
            modifier = Modifier.padding(bottom = 30.dp),
            color = Ink.deepForest,
            fontFamily = FontFamily.Serif,
            fontWeight = FontWeight.Bold,
            fontSize = 25.sp,
        )
        DesktopNavItem(
            NavigationIcon.Study,
            t(state, "Study", "学习"),
            state.screen in
                listOf(
                    StudyScreen.TODAY,
                    StudyScreen.HISTORY,
                    StudyScreen.READER,
                    StudyScreen.CARD,
                    StudyScreen.WORD_DETAIL,
                    StudyScreen.PRACTICE,
                    StudyScreen.RESULT,
                    StudyScreen.REVIEWS,
                ),
            model::showToday,
        )
        DesktopNavItem(
            NavigationIcon.Library,
            t(state, "Library", "书库"),
            state.screen in listOf(StudyScreen.LIBRARY, StudyScreen.BOOK_READER),
            model::showLibrary,
        )
        DesktopNavItem(
            NavigationIcon.Listening,
            t(state, "Listening", "收听"),
            state.screen == StudyScreen.LISTENING,
            model::showListening,
        )
        DesktopNavItem(
            NavigationIcon.Profile,
            t(state, "Profile", "我的"),
            state.screen == StudyScreen.SETTINGS,
            model::showSettings,
        )
    }
}

/** Screens that belong to a signed-in learner and show the tabs. */
private val mainScreens = setOf(
    StudyScreen.TODAY, StudyScreen.READER, StudyScreen.CARD, StudyScreen.WORD_DETAIL, StudyScreen.PRACTICE,
    StudyScreen.RESULT, StudyScreen.HISTORY, StudyScreen.LIBRARY, StudyScreen.LISTENING, StudyScreen.BOOK_READER,
    StudyScreen.REVIEWS, StudyScreen.SETTINGS, StudyScreen.PROMOTION,
)

/**
 * The screen host: shows the screen for each [StudyScreen], the side bar (900dp and wider) or the
 * bottom tabs, the word-of-the-day, vocabulary and dictionary sheets, the level picker and the
 * EPUB import entry of the library.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun studyAppBody(
    model: StudyViewModel,
    state: StudyUiState,
    sheetOpen: MutableState<Boolean>,
    epubPicker: PickerResultLauncher,
    listeningContent: @Composable () -> Unit,
    premiumContent: @Composable () -> Unit,
    profileContent: @Composable () -> Unit,
    wordOfDayOpen: MutableState<Boolean>,
    levelPickerOpen: MutableState<Boolean>,
    dictionaryWord: MutableState<String?>,
    promptedLevel: MutableState<String?>,
) {
    // Lambdas built once, like menu items, dialog buttons and sheet content, read this holder
    // rather than a captured copy, so they always see the newest state.
    val current = rememberUpdatedState(state)
    val chinese = state.preferences.appLanguage == SIMPLIFIED_CHINESE
    // Navigation appears only on the listed screens and only with a signed-in user. A null user
    // hides the sidebar and tabs even on a main screen.
    val main = state.screen in mainScreens && state.user != null
    // The vocabulary sheet belongs to the CARD screen: it opens there and closes everywhere else.
    LaunchedEffect(state.screen) { sheetOpen.value = state.screen == StudyScreen.CARD }
    // On SPLASH, LOGIN and TODAY the handler is disabled and back goes to the system. Every other
    // screen routes back through model.back.
    BackHandler(enabled = state.screen !in setOf(StudyScreen.SPLASH, StudyScreen.LOGIN, StudyScreen.TODAY), onBack = model::back)
    BoxWithConstraints(Modifier.fillMaxSize().background(Ink.vellum).safeDrawingPadding()) {
        // The width is measured inside the safe drawing area. For example, 1000dp gets the sidebar
        // and 600dp gets the bottom tabs.
        val wide = maxWidth >= 900.dp
        Row(Modifier.fillMaxSize()) {
            if (main && wide) DesktopSidebar(state, model)
            Column(Modifier.weight(1f).fillMaxSize()) {
                if (state.screen == StudyScreen.LIBRARY) {
                    // The menu flag is remembered inside the LIBRARY branch, so it is dropped and
                    // starts closed each time the library is entered again.
                    val importMenuOpen = remember { mutableStateOf(false) }
                    Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp), contentAlignment = Alignment.CenterEnd) {
                        TextButton(onClick = { importMenuOpen.value = true }) { Text(t(state, "Import  ⋮", "导入  ⋮"), color = Ink.forest) }
                        DropdownMenu(expanded = importMenuOpen.value, onDismissRequest = { importMenuOpen.value = false }) {
                            ImportEpubMenuItem(epubPicker, current, importMenuOpen)
                        }
                    }
                }
                // weight(1f) gives the screen whatever height is left after the import row, the
                // banner and the bottom tabs.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (state.screen) {
                        StudyScreen.SPLASH -> SplashScreen(state, model)
                        StudyScreen.DEVELOPMENT -> DevelopmentScreen(state, model)
                        StudyScreen.PREPARING -> PreparingScreen(state, model)
                        StudyScreen.LOGIN, StudyScreen.SIGN_UP, StudyScreen.RESET_PASSWORD -> AuthenticationScreen(state, model)
                        StudyScreen.ONBOARD_APP_LANGUAGE -> AppLanguageScreen(state, model)
                        StudyScreen.ONBOARD_CEFR_LEVEL -> CefrLevelScreen(state, model)
                        StudyScreen.ONBOARD_TRANSLATION_LANGUAGE -> TranslationLanguageScreen(state, model)
                        StudyScreen.TODAY -> TodayScreen(state, model, { wordOfDayOpen.value = true }, { levelPickerOpen.value = true })
                        // READER and CARD share one reader. On CARD, the vocabulary sheet is
                        // layered on top through sheetOpen.
                        StudyScreen.READER, StudyScreen.CARD -> ReaderScreen(state, model) { dictionaryWord.value = it }
                        StudyScreen.WORD_DETAIL -> WordDetailScreen(state, model)
                        StudyScreen.PRACTICE -> PracticeScreen(state, model)
                        StudyScreen.RESULT -> ResultScreen(state, model)
                        StudyScreen.HISTORY -> HistoryScreen(state, model)
                        StudyScreen.REVIEWS -> ReviewsScreen(state, model)
                        StudyScreen.LIBRARY -> LibraryScreen(
                            library = state.library,
                            bookmarksTab = state.libraryBookmarksTab,
                            chinese = chinese,
                            onTab = model::selectLibraryTab,
                            onOpen = model::openBook,
                            onUnlock = model::unlockBook,
                            onBookmark = model::toggleBookBookmark,
                            loading = state.loading,
                            failed = state.error != null,
                            onRetry = model::showLibrary,
                            onCoverBytes = model::bookCoverBytes,
                        )
                        StudyScreen.BOOK_READER -> BookReaderScreen(
                            book = state.selectedBook,
                            manifest = state.bookManifest,
                            chapter = state.bookChapter,
                            chinese = chinese,
                            onChapter = model::openBookChapter,
                            onImageBytes = model::bookImageBytes,
                            onDictionaryWord = { dictionaryWord.value = it },
                        )
                        StudyScreen.LISTENING -> listeningContent()
                        StudyScreen.SETTINGS -> profileContent()
                        StudyScreen.PROMOTION -> premiumContent()
                    }
                }
                // Errors stay until tapped away; notices report what an action did.
                val error = state.error
                val notice = state.notice
                // The error banner takes priority over a notice, and it is hidden on PREPARING and
                // DEVELOPMENT. Only the error banner is clickable, and a tap calls clearError. A
                // notice has no tap handler here.
                if (error != null && state.screen !in setOf(StudyScreen.PREPARING, StudyScreen.DEVELOPMENT)) {
                    Text(
                        message(state, error),
                        color = Ink.paper,
                        modifier = Modifier.fillMaxWidth().background(Ink.red).clickable(onClick = model::clearError).padding(14.dp),
                    )
                } else if (notice != null) {
                    Text(message(state, notice, notice = true), color = Ink.paper, modifier = Modifier.fillMaxWidth().background(Ink.forest).padding(14.dp))
                }
                if (main && !wide) {
                    Row(Modifier.fillMaxWidth().background(Ink.paper).padding(vertical = 8.dp)) {
                        // Study is active on every screen outside the other tabs' sets, and its
                        // click goes through ensureTodayScreen with the updated state holder.
                        BottomTab(this, NavigationIcon.Study, t(state, "Study", "学习"), state.screen !in setOf(StudyScreen.LIBRARY, StudyScreen.BOOK_READER, StudyScreen.LISTENING, StudyScreen.SETTINGS, StudyScreen.PROMOTION)) { ensureTodayScreen(model, current) }
                        BottomTab(this, NavigationIcon.Library, t(state, "Library", "书库"), state.screen in listOf(StudyScreen.LIBRARY, StudyScreen.BOOK_READER), model::showLibrary)
                        BottomTab(this, NavigationIcon.Listening, t(state, "Listening", "收听"), state.screen == StudyScreen.LISTENING, model::showListening)
                        BottomTab(this, NavigationIcon.Profile, t(state, "Profile", "我的"), state.screen == StudyScreen.SETTINGS, model::showSettings)
                    }
                }
            }
        }
    }
    val day = state.wordOfDay
    // The sheet needs both the flag and a loaded word of the day. If the flag is true while
    // wordOfDay is null, nothing is shown until the day arrives.
    if (wordOfDayOpen.value && day != null) {
        ModalBottomSheet(onDismissRequest = { wordOfDayOpen.value = false }) { WordOfDaySheetContent(day, current) }
    }
    // Only one of the vocabulary and dictionary sheets shows at a time, and the dictionary takes
    // precedence. Dismissing the vocabulary sheet calls model.back instead of clearing sheetOpen,
    // so it closes by leaving CARD, which resets sheetOpen through the screen effect.
    if (sheetOpen.value && dictionaryWord.value == null) {
        ModalBottomSheet(onDismissRequest = model::back) { VocabularyMeaningContent(model, current, dictionaryWord) }
    }
    // Dismissing clears the word. If the screen is still CARD, the vocabulary sheet reappears,
    // because sheetOpen is still true.
    dictionaryWord.value?.let { word ->
        ModalBottomSheet(onDismissRequest = { dictionaryWord.value = null }) { OfflineDictionaryContent(word, current) }
    }
    if (levelPickerOpen.value) {
        // The selection is seeded from the stored level each time the dialog opens. The remember
        // lives only while this branch is composed, so closing the dialog discards an unsaved
        // highlight.
        val level = remember { mutableStateOf(state.preferences.cefrLevel) }
        AlertDialog(
            onDismissRequest = { levelPickerOpen.value = false },
            title = { Text(t(state, "Choose another level", "选择其他等级")) },
            text = {
                Column {
                    levelOptions.forEach { option ->
                        TextButton(onClick = { onLevelChosen(model, level, levelPickerOpen, current, option.code) }) {
                            // A filled circle marks the highlighted option and an open circle
                            // marks the rest, followed by the level code and its localized title.
                            Text((if (level.value == option.code) "●  " else "○  ") + option.code + "  " + t(state, option.title, option.chineseTitle))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { levelPickerOpen.value = false }) { Text(t(state, "Close", "关闭")) } },
        )
    }
}
