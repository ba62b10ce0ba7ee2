package com.cyvilio.galnerel.study

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilio.galnerel.model.WordOfDay
import io.github.vinceglb.filekit.dialogs.compose.PickerResultLauncher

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

private fun ensureTodayScreen(
    model: StudyViewModel,
    state: State<StudyUiState>,
) {
    // History counts as already being on Today, so this leaves it open; any other screen switches
    // to Today.
    if (state.value.screen !in listOf(StudyScreen.TODAY, StudyScreen.HISTORY)) {
        model.showToday()
    }
}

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

private fun onLevelChosen(
    model: StudyViewModel,
    levelState: MutableState<String>,
    levelMenuOpen: MutableState<Boolean>,
    state: State<StudyUiState>,
    level: String,
) {
    levelState.value = level
    levelMenuOpen.value = false
    // The stored preference is updated only when the level actually changes, so picking the
    // current level again just closes the menu.
    if (level != state.value.preferences.cefrLevel) {
        model.updateProfilePreferences { it.copy(cefrLevel = level) }
    }
}

@Composable
private fun ColumnScope.VocabularyMeaningContent(
    model: StudyViewModel,
    state: State<StudyUiState>,
    selectedWord: MutableState<String>,
) {
    VocabularyMeaningSheet(
        state.value,
        model,
        { selectedWord.value = it },
    )
}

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
            text = state.appName(),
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
