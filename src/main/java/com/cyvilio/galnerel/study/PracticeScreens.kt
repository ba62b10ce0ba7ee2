/*
 * Compose screens for one study round: filling sentence blanks from a shared word bank, reading
 * the graded result with explanations, and working through due vocabulary reviews. Each screen
 * draws only from StudyUiState and passes every tap to StudyViewModel, so answers, results and
 * reviews live in the view model. The one local state is PracticeScreen's focused question index.
 * PracticeScreen draws nothing while state.exercise is null, and ResultScreen draws nothing while
 * state.result is null. visibleExplanation turns each result item's explanation JSON into the text
 * lines that ResultScreen prints.
 */
package com.cyvilio.galnerel.study

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilio.galnerel.model.ExerciseQuestion
import com.cyvilio.galnerel.model.ExerciseResponse
import com.cyvilio.galnerel.model.isComplete
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Accepts either an object with "en" and "zh" keys or a plain string, and returns at most two
 * lines, English first. The Chinese line is kept only when translationLanguage is "zh-CN", and
 * blank parts are dropped. Arrays and other shapes give an empty list, and a missing key counts as
 * an empty string.
 */
fun visibleExplanation(value: JsonElement?, translationLanguage: String): List<String> {
  val (english, chinese) = when (value) {
    is JsonObject -> value["en"]?.jsonPrimitive?.content.orEmpty() to
        value["zh"]?.jsonPrimitive?.content.orEmpty()
    is JsonPrimitive -> {
      // JsonNull is itself a JsonPrimitive, so it must be caught here or it would fall through to
      // the plain-text branch below.
      if (value == JsonNull) return emptyList()
      val text = value.content
      // Plain text may carry its translation in full-width parentheses at the end.
      val match = Regex("^([\\s\\S]+?)（([\\s\\S]+?)）$").matchEntire(text)
      if (match != null) match.groupValues[1].trim() to match.groupValues[2].trim() else text to ""
    }
    else -> return emptyList()
  }
  return listOf(
    english.takeIf { it.isNotBlank() },
    chinese.takeIf { translationLanguage == "zh-CN" && it.isNotBlank() },
  ).filterNotNull()
}

@Composable
fun PracticeScreen(state: StudyUiState, viewModel: StudyViewModel) {
  val exercise = state.exercise ?: return
  // Keyed by exerciseId, so loading a new exercise resets focus to the first question while
  // recompositions keep it.
  var selected by remember(exercise.exerciseId) { mutableIntStateOf(0) }
  // getOrNull yields null for an exercise with no questions, which disables every word-bank tap
  // below.
  val activeQuestion = exercise.questions.getOrNull(selected)
  Column(
    Modifier
      .fillMaxSize()
      .padding(horizontal = 18.dp, vertical = 14.dp),
  ) {
    PaperCard {
      // Counts questions that have an entry in state.answers, not correct ones.
      LabelValue(t(state, "Progress", "进度"), "${state.answers.size} / ${exercise.questions.size}")
      Spacer(Modifier.height(10.dp))
      Text(
        text = t(
          state,
          "Select a sentence, then choose the best expression from the word bank.",
          "选择一个句子，再从词库中选出最合适的表达。"
        ),
        color = Ink.blue,
        fontSize = 14.sp,
      )
      Spacer(Modifier.height(10.dp))
      SectionTitle(t(state, "Word bank", "词库"))
      Spacer(Modifier.height(8.dp))
      FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        exercise.options.forEach { option ->
          val isUsed = state.answers.values.contains(option.optionId)
          Text(
            option.text,
            modifier = Modifier.background(if (isUsed) Ink.mist else Ink.cream, RoundedCornerShape(8.dp))
              .clickable(enabled = activeQuestion != null) {
                // Records the option for the focused question, then moves focus forward. At the
                // last index focus stays put, so with 3 questions and selected 2, a further tap
                // replaces the last answer.
                activeQuestion?.let { viewModel.choose(it.id, option.optionId) }
                if (selected < exercise.questions.lastIndex) selected += 1
              }
              .padding(horizontal = 12.dp, vertical = 9.dp),
            color = if (isUsed) Ink.forest else Ink.navy,
            fontSize = 14.sp,
            fontWeight = if (isUsed) FontWeight.SemiBold else FontWeight.Normal,
          )
        }
      }
      // Only the view model's answers are cleared; the focused index keeps its value.
      TextButton(onClick = { viewModel.clearAnswers() }) {
        Text(t(state, "Clear answers", "清除答案"), color = Ink.blue)
      }
    }
    Spacer(Modifier.height(13.dp))
    // weight(1f) gives the scrolling sentence list whatever height remains below the fixed
    // word-bank card.
    Column(
      Modifier.weight(1f).verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(13.dp),
    ) {
      Eyebrow(t(state, "SENTENCES IN CONTEXT", "语境中的句子"))
      exercise.questions.forEachIndexed { index, question ->
        QuestionCard(
          question = question,
          index = index,
          exercise = exercise,
          answer = state.answers[question.id],
          focused = selected == index,
          selectedLabel = t(state, "SELECTED", "已选中"),
        ) { selected = index }
      }
      // Submission needs isComplete to accept the current answers and no request in flight.
      PrimaryAction(
        text = t(state, "Submit answers  →", "提交答案  →"),
        onClick = viewModel::submitAnswers,
        enabled = isComplete(exercise, state.answers) && !state.loading,
      )
    }
  }
}

/**
 * filled is null both when the question has no answer and when the stored option id matches none
 * of the exercise options.
 */
@Composable
private fun QuestionCard(
  question: ExerciseQuestion,
  index: Int,
  exercise: ExerciseResponse,
  answer: String?,
  focused: Boolean,
  selectedLabel: String,
  onClick: () -> Unit,
) {
  val filled = exercise.options.firstOrNull { it.optionId == answer }?.text
  Column(
    Modifier.fillMaxWidth()
      .background(if (focused) Ink.blueMist else Ink.paper, RoundedCornerShape(14.dp))
      .clickable(onClick = onClick)
      .padding(16.dp),
  ) {
    Eyebrow("${index + 1} / ${exercise.questions.size}${if (focused) " · $selectedLabel" else ""}")
    Spacer(Modifier.height(7.dp))
    Text(
      question.text.replace(Regex("_{3,}"), filled ?: "________"),
      color = if (filled == null) Ink.navy else Ink.forest,
      fontSize = 18.sp,
      fontFamily = FontFamily.Serif,
      lineHeight = 28.sp,
    )
  }
}

@Composable
fun ResultScreen(state: StudyUiState, viewModel: StudyViewModel) {
  val result = state.result ?: return
  // Option ids map to their display text. Without a loaded exercise the map is empty, and raw ids
  // are shown instead.
  val optionText = state.exercise?.options?.associate { it.optionId to it.text } ?: emptyMap()
  Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp),
  ) {
    PaperCard {
      Eyebrow(t(state, "PRACTICE COMPLETE", "练习完成"))
      Spacer(Modifier.height(12.dp))
      // Integer division truncates, so 2 of 3 shows 66%. A maxScore of 0 shows 0% rather than
      // dividing by zero.
      Heading("${if (result.maxScore > 0) result.score * 100 / result.maxScore else 0}% ${t(state, "correct", "正确")}")
      Spacer(Modifier.height(7.dp))
      Text(
        t(state, "${result.score} of ${result.maxScore} answers correct", "${result.maxScore} 题中答对 ${result.score} 题"),
        color = Ink.muted,
        fontSize = 14.sp,
      )
    }
    SectionTitle(t(state, "Answers breakdown", "答案解析"))
    result.questions.forEachIndexed { index, item ->
      PaperCard {
        Eyebrow("${t(state, "QUESTION", "题目")} ${index + 1}  ·  ${t(state, if (item.correct) "CORRECT" else "REVISIT", if (item.correct) "正确" else "再练习")}")
        Spacer(Modifier.height(8.dp))
        // Falls back to the question id when the exercise is gone or has no question with that id.
        Text(state.exercise?.questions?.firstOrNull { it.id == item.questionId }?.text ?: item.questionId, fontSize = 17.sp, fontFamily = FontFamily.Serif, lineHeight = 25.sp)
        Spacer(Modifier.height(8.dp))
        LabelValue(t(state, "Your answer", "你的答案"), optionText[item.optionId] ?: item.optionId)
        // The correct answer is listed only for wrong items, under the user's own answer.
        if (!item.correct) LabelValue(t(state, "Correct answer", "正确答案"), item.correctAnswer)
        visibleExplanation(item.explanation, state.preferences.translationLanguage).forEach {
          Text(it, color = Ink.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        }
      }
    }
    // Offered only when the day allows unlimited stories and its lesson already has a completion
    // time.
    if (state.today?.unlimitedStories == true && state.today?.lesson?.completedAt != null) {
      PrimaryAction(
        t(state, "Learn another story  →", "再学一个故事  →"),
        onClick = { viewModel.nextStory() },
        enabled = !state.loading,
      )
    }
    PrimaryAction(
      t(
        state,
        "Continue to review schedule  →",
        "继续查看复习计划  →"
      ),
      onClick = viewModel::showReviews,
    )
    TextButton(onClick = viewModel::showHistory) { Text(t(state, "View history", "查看历史"), color = Ink.blue) }
  }
}

@Composable
fun ReviewsScreen(state: StudyUiState, viewModel: StudyViewModel) {
  Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp),
    verticalArrangement = Arrangement.spacedBy(13.dp),
  ) {
    Eyebrow(t(state, "SPACED REPETITION", "间隔复习"))
    Heading(t(state, "Due vocabulary", "待复习词汇"))
    // Shows the feedback from the last review submission, formatted through message.
    state.reviewFeedback?.let {
      Text(
        message(state, it),
        modifier = Modifier.fillMaxWidth().background(Ink.mist, RoundedCornerShape(8.dp)).padding(12.dp),
        color = Ink.forest,
        fontSize = 13.sp,
      )
    }
    if (state.reviews.isEmpty()) {
      PaperCard {
        Text(
          t(
            state,
            "All caught up. Your next review appears here when a word is due.",
            "已经复习完毕。下次有词汇到期时会显示在这里。"
          ),
          color = Ink.muted,
          fontSize = 15.sp,
        )
      }
    }
    state.reviews.forEach { item ->
      PaperCard {
        // partOfSpeech falls back to a fixed label, and the chosen text is shaped by metadata
        // before display.
        val context = item.card.partOfSpeech ?: "VOCABULARY"
        Eyebrow(metadata(state, context))
        Spacer(Modifier.height(6.dp))
        // In self-rating mode the card shows the expression and its definition. Every other mode
        // hides both behind a recall prompt.
        if (item.mode == "self_rating") {
          SectionTitle(item.card.expression)
          Spacer(Modifier.height(5.dp))
          // zh-CN without bilingual glosses shows only the Chinese definition. zh-CN with glosses
          // shows English and then Chinese, and any other language shows English only.
          if (state.preferences.translationLanguage == "zh-CN" && !state.preferences.bilingualGlosses) {
            Text(item.card.definition.zh, color = Ink.navy, fontSize = 16.sp, fontFamily = FontFamily.Serif)
          } else {
            Text(item.card.definition.en, color = Ink.navy, fontSize = 16.sp, fontFamily = FontFamily.Serif)
            if (state.preferences.translationLanguage == "zh-CN") {
              Text(item.card.definition.zh, color = Ink.muted, fontSize = 13.sp)
            }
          }
        } else {
          SectionTitle(t(state, "Recall the missing expression", "回忆缺失的表达"))
        }
        Spacer(Modifier.height(12.dp))
        val question = item.question
        // The options appear only for word_bank items that carry a question. Every other item,
        // including a word_bank item with no question, gets the two rating buttons instead.
        if (item.mode == "word_bank" && question != null) {
          Text(question.text, fontSize = 17.sp, fontFamily = FontFamily.Serif)
          Spacer(Modifier.height(8.dp))
          FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            question.options.forEach { option ->
              Text(
                option.text,
                modifier = Modifier.background(Ink.cream, RoundedCornerShape(8.dp))
                  .clickable { viewModel.submitReview(item, option.optionId) }
                  .padding(horizontal = 12.dp, vertical = 9.dp),
                color = Ink.navy,
                fontSize = 14.sp,
              )
            }
          }
        } else {
          Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // The two buttons send the fixed ratings "again" and "good" with no option id.
            Text(t(state, "Again", "再来一次"), color = Ink.red, modifier = Modifier.clickable { viewModel.submitReview(item, rating = "again") }.padding(10.dp))
            Text(t(state, "I knew it", "我记得"), color = Ink.forest, modifier = Modifier.clickable { viewModel.submitReview(item, rating = "good") }.padding(10.dp), fontWeight = FontWeight.SemiBold)
          }
        }
      }
    }
  }
}
