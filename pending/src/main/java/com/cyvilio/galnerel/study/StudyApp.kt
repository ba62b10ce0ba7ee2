package com.cyvilio.galnerel.study

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import io.github.vinceglb.filekit.dialogs.FileKitType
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
    val state by viewModel.state.collectAsState()
    // The in-app dictionary applies only to the tapped word, so it is local UI state: opening a
    // word here never rewrites the shared State and closing it needs no round-trip.
    val dictionaryWordState = remember { mutableStateOf<String?>(null) }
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
    // Tied to this composition, so an import still running is cancelled if StudyApp leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // Picks an .epub file from the device to import. The picker must be launched from this
    // composable, so it is remembered here and the result is forwarded to the viewModel.
    val epubPicker = rememberFilePickerLauncher(
        type = FileKitType.File(listOf("epub")),
        onFailure = { error -> viewModel.reportImportError(error) },
        onResult = { file ->
            // The picker can come back empty when the learner cancels — that is not an
            // error, so nothing is sent on and no message is surfaced.
            if (file != null) scope.launch { viewModel.importEpubPicker(file) }
        },
    )

    // Reruns on every screen change and closes any local overlay that does not belong to the new
    // screen.
    LaunchedEffect(state.screen) {
        // Both reader screens can show the dictionary, so a word stays open when moving between
        // them.
        if (state.screen !in listOf(StudyScreen.READER, StudyScreen.BOOK_READER)) {
            dictionaryWord = null
        }
        if (state.screen != StudyScreen.TODAY) wordOfDayOpen = false
        if (state.screen != StudyScreen.TODAY) levelPickerOpen = false
    }
    // Open the level picker when the learner lands on Today with nothing left at their level.
    LaunchedEffect(state.screen, state.today?.noMoreStories, state.preferences.cefrLevel) {
        val level = state.preferences.cefrLevel
        if (
            state.screen == StudyScreen.TODAY &&
            state.today?.noMoreStories == true &&
            promptedLevel != level
        ) {
            // Recorded before opening, so a rerun of this effect for the same level (after the
            // learner closes the dialog) does not reopen it; only a different level with no
            // stories fires again.
            promptedLevel = level
            levelPickerOpen = true
        }
    }
    // Leave the splash screen after three seconds.
    LaunchedEffect(viewModel, state.screen) {
        if (state.screen == StudyScreen.SPLASH) {
            // Changing screen before the three seconds pass cancels this effect, so
            // continueFromSplash runs only if the splash is still showing.
            delay(3_000)
            viewModel.continueFromSplash()
        }
    }
    StudyTheme {
        // The state holders are passed rather than their values so the body can both read and
        // change them.
        studyAppBody(viewModel, state, sheetOpen, epubPicker, listeningContent, premiumContent, profileContent, wordOfDayOpenState, levelPickerOpenState, dictionaryWordState, promptedLevelState)
    }
}
