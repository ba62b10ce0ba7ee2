/*
 * Renders the study history screen and a monthly study calendar from the shared StudyUiState, with
 * every label passing English and Chinese text to t. The history list scrolls past a header and
 * cards for completed exercises, and it asks the view model for the next page as the reader nears
 * the end. Tapping a card reopens that story revision. The calendar splits the "YYYY-MM" prefix of
 * today's study date into a grid of day chips and highlights days listed as completed.
 */
package com.cyvilio.galnerel.study

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilio.galnerel.model.accuracyPercent

@Composable
fun HistoryScreen(state: StudyUiState, viewModel: StudyViewModel) {
  // The same list state drives both the paging effect below and the LazyColumn, so scroll position
  // is what triggers loading.
  val listState = rememberLazyListState()
  // Requests the next page once the last visible item gets close to the end of the loaded history.
  LaunchedEffect(listState, state.historyCursor, state.loading, state.error) {
    // These keys restart the effect when they change, so collection stops while a page loads or
    // after an error and resumes once a new cursor arrives.
    if (state.historyCursor != null && !state.loading && state.error == null) {
      // Indexes include the two header rows, and an empty viewport yields -1. With 20 loaded
      // entries, visible index 18 (history entry 16) already fires loadMoreHistory.
      snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
        .collect { index -> if (index >= state.history.size - 2) viewModel.loadMoreHistory() }
    }
  }
  Column(
    Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 14.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // The weight lets the list take the leftover height, so the action button below stays on
    // screen.
    LazyColumn(Modifier.weight(1f), listState, verticalArrangement = Arrangement.spacedBy(14.dp)) {
      item { Eyebrow(t(state, "YOUR READING RECORD", "阅读记录")) }
      item { Heading(t(state, "Story history", "故事历史")) }
    if (state.history.isEmpty()) {
      item {
        Text(
          t(state, "Complete a story exercise to see your results here.", "完成故事练习后，结果会显示在这里。"),
          color = Ink.muted
        )
      }
    }
      // Keying by id keeps each card's identity stable when new pages are appended.
      items(state.history, key = { it.id }) { item ->
      PaperCard(Modifier.clickable { viewModel.openStory(item.storyId, item.storyRevisionId) }) {
        // Shows only the first ten characters of completedAt.
        Eyebrow(item.completedAt.take(10))
        Spacer(Modifier.height(5.dp))
        SectionTitle(item.title)
        Spacer(Modifier.height(8.dp))
        LabelValue(
          t(state, "Practice score", "练习得分"),
          "${item.score}/${item.maxScore} · ${accuracyPercent(item)}%"
        )
        Spacer(Modifier.height(9.dp))
        Text(t(state, "Read this story again  →", "再次阅读故事  →"), color = Ink.forest, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
      }
    }
      // The footer hint appears only while a cursor says more pages exist.
      if (state.historyCursor != null) {
        item {
          Text(
            t(state, "Scroll to load more stories…", "继续滚动以加载更多故事…"),
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            color = Ink.muted,
            fontSize = 12.sp
          )
        }
      }
    }
    Spacer(Modifier.height(12.dp))
    PrimaryAction(t(state, "Review due words  →", "复习到期词汇  →"), viewModel::showReviews)
  }
}

@Composable
fun StudyCalendar(state: StudyUiState) {
  // The month is the first seven characters of studyDate, so a missing or shorter date leaves the
  // whole calendar out.
  val month = state.today?.studyDate?.take(7).orEmpty()
  if (month.length != 7) return
  // A set gives each day a direct membership check.
  val completed = (state.today?.completedStudyDates ?: emptyList()).toSet()
  PaperCard {
    SectionTitle(t(state, "Study calendar", "学习日历"))
    Spacer(Modifier.height(4.dp))
    Text(month, color = Ink.muted, fontSize = 13.sp)
    Spacer(Modifier.height(12.dp))
    FlowRow(
      horizontalArrangement = Arrangement.spacedBy(7.dp),
      verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
      // A non-numeric year or month leaves the grid empty but keeps the card.
      val year = month.take(4).toIntOrNull() ?: return@FlowRow
      val monthNumber = month.takeLast(2).toIntOrNull() ?: return@FlowRow
      val length = daysInMonth(year, monthNumber)
      for (day in 1..length) {
        // Zero padding makes day 5 read "-05", so the built date must match the format of
        // completedStudyDates exactly.
        val date = "$month-${day.toString().padStart(2, '0')}"
        val active = date in completed
        Text(
          day.toString(),
          Modifier
            .background(if (active) Ink.mist else Ink.cream, RoundedCornerShape(50))
            .padding(horizontal = 11.dp, vertical = 8.dp),
          color = if (active) Ink.forest else Ink.muted,
          fontSize = 12.sp
        )
      }
    }
    Spacer(Modifier.height(10.dp))
    Text(
      t(state, "Highlighted days have a completed practice session.", "高亮日期表示已完成练习。"),
      color = Ink.muted,
      fontSize = 12.sp
    )
  }
}

/**
 * Applies the Gregorian leap rule: 2024 and 2000 give February 29 days, but 1900 gives 28. Any
 * month outside 2, 4, 6, 9 and 11 counts as 31 days.
 */
private fun daysInMonth(year: Int, month: Int): Int = when (month) {
  2 -> if (year % 400 == 0 || (year % 4 == 0 && year % 100 != 0)) 29 else 28
  4, 6, 9, 11 -> 30
  else -> 31
}
