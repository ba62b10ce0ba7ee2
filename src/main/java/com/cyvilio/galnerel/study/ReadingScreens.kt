/*
 * Renders the study screens from StudyUiState: a Today dashboard, a story reader, a word-card
 * sheet and a word detail page. Each screen reads only the state it is given. User actions go to
 * StudyViewModel methods such as openStory, openCard, showReviews, startPractice, openWordDetails
 * and retryWordDetails, and dictionary lookups go to the caller's onDictionaryWord callback. The
 * reader, sheet and detail page draw nothing when state.story is null. The sheet and detail page
 * also draw nothing when no vocabulary card's id equals state.selectedCardId. The word detail page
 * prefers server-loaded wordDetails and falls back, field by field, to the card's own values when
 * a detail field is missing or blank.
 */
package com.cyvilio.galnerel.study

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilio.galnerel.library.dictionaryWordAt
import com.cyvilio.galnerel.model.ConversationTurn

/**
 * Lays out the daily dashboard in two arrangements chosen by available width. At 900dp or more,
 * calendar and word of the day sit in a left column and the story and rhythm cards in a right one.
 * Below the layout come, in order, a level-change or next-story action, the daily task list, and
 * an empty-shelf message. The narrow arrangement stacks the same cards and adds the study date
 * under the calendar.
 */
@Composable
fun TodayScreen(
    state: StudyUiState,
    viewModel: StudyViewModel,
    onWordOfDayClick: () -> Unit,
    onChooseLevel: () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // maxWidth comes from BoxWithConstraints, so the layout switches whenever the incoming
        // constraints cross 900dp. With weights 1 and 1.25 and 20dp between them, a 1000dp box
        // gives the right column 1.25/2.25 of the remaining 980dp, about 544dp.
        val wide = maxWidth >= 900.dp
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Read once here because both the next-story branch and the final empty message depend
            // on whether a lesson exists.
            val lesson = state.today?.lesson
            if (wide) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        StudyCalendar(state)
                        state.wordOfDay?.let {
                            WiktionaryWordOfDayCard(it, state, onWordOfDayClick)
                        }
                    }
                    Column(
                        Modifier.weight(1.25f),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        TodayStoryCard(state, viewModel)
                        TodayRhythmCard(state, viewModel)
                    }
                }
            } else {
                StudyCalendar(state)
                // The study date appears only in the narrow arrangement; the wide arrangement
                // shows no date line.
                state.today?.studyDate?.let {
                    Text(
                        text = it,
                        modifier = Modifier.fillMaxWidth(),
                        color = Ink.muted,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                state.wordOfDay?.let {
                    WiktionaryWordOfDayCard(it, state, onWordOfDayClick)
                }
                TodayStoryCard(state, viewModel)
                TodayRhythmCard(state, viewModel)
            }

            // The two branches exclude each other, and noMoreStories wins. "Learn another story"
            // appears only when unlimitedStories is true and the current lesson has a completedAt
            // value. That button is disabled while state.loading is true.
            if (state.today?.noMoreStories == true) {
                Text(
                    t(
                        state,
                        "No unread stories remain at your level. Choose another level or check back for new stories.",
                        "当前英语水平没有未读故事。可以选择其他等级，或等待新故事发布。",
                    ),
                    color = Ink.muted,
                )
                PrimaryAction(
                    t(state, "Choose another level  →", "选择其他等级  →"),
                    onChooseLevel,
                )
            } else if (state.today?.unlimitedStories == true && lesson?.completedAt != null) {
                val next = t(state, "Learn another story  →", "再学一个故事  →")
                PrimaryAction(next, viewModel::nextStory, enabled = !state.loading)
            }

            // A missing today value yields an empty list, so no task header is drawn. Each task
            // card opens its story by both id and revisionId.
            val tasks = state.today?.tasks.orEmpty()
            if (tasks.isNotEmpty()) {
                Eyebrow(t(state, "DAILY TASKS", "每日任务"))
                tasks.forEach { task ->
                    PaperCard(
                        Modifier.clickable { viewModel.openStory(task.id, task.revisionId) },
                    ) {
                        Eyebrow("${task.studyDate}  ·  ${task.level}")
                        Spacer(Modifier.height(6.dp))
                        SectionTitle(task.title)
                        task.description?.let {
                            Spacer(Modifier.height(6.dp))
                            Text(it, color = Ink.muted, fontSize = 14.sp)
                        }
                        Spacer(Modifier.height(9.dp))
                        Text(
                            t(state, "Read today's task  →", "阅读今日任务  →"),
                            color = Ink.forest,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
            // The comparison is == false, so a null today (or a null noMoreStories) shows nothing
            // here. The message appears only once today is present, more stories exist, and there
            // is neither a lesson nor any task.
            if (lesson == null && tasks.isEmpty() && state.today?.noMoreStories == false) {
                Text(
                    t(
                        state,
                        "No unread stories match your English level. Choose another level or check back for new stories.",
                        "目前没有符合你英语水平的未读故事。可更换英语水平，或等待新故事发布。",
                    ),
                    color = Ink.muted,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

/**
 * Switches the card's eyebrow, heading and description on whether today's lesson exists. Only a
 * present lesson gets the read button, which passes both lesson id and revisionId to openStory.
 */
@Composable
private fun TodayStoryCard(state: StudyUiState, viewModel: StudyViewModel) {
    val lesson = state.today?.lesson
    PaperCard(color = Ink.blueMist) {
        Eyebrow(
            if (lesson == null) t(state, "YOUR READING SHELF", "你的阅读书架")
            else t(state, "TODAY", "今日"),
        )
        Spacer(Modifier.height(8.dp))
        // With no lesson, the heading distinguishes an exhausted level (noMoreStories true) from
        // any other empty state.
        Heading(
            lesson?.title ?: if (state.today?.noMoreStories == true) {
                t(state, "No unread stories at this level", "当前等级暂无未读故事")
            } else {
                t(state, "Find your next story", "寻找下一个故事")
            },
        )
        Spacer(Modifier.height(8.dp))
        val description = if (lesson == null) {
            t(
                state,
                "Choose a published story and learn its expressions in context.",
                "选择已发布的故事，在语境中学习表达。",
            )
        } else {
            // Only the first character of metadata's result is uppercased. For example, a level
            // "B1" with a result "intermediate" gives "B1 · Intermediate".
            val difficulty = metadata(state, lesson.stage).replaceFirstChar { it.uppercase() }
            "${lesson.level} · $difficulty"
        }
        Text(
            description,
            color = Ink.muted,
            fontSize = 14.sp,
        )
        if (lesson != null) {
            Spacer(Modifier.height(16.dp))
            PrimaryAction(
                t(state, "Read today's story  →", "阅读今日故事  →"),
                { viewModel.openStory(lesson.id, lesson.revisionId) },
            )
        }
    }
}

/**
 * Shows the count of due reviews, treating a missing today value as 0. The review button is
 * enabled only when that count is above 0.
 */
@Composable
private fun TodayRhythmCard(state: StudyUiState, viewModel: StudyViewModel) {
    PaperCard {
        SectionTitle(t(state, "Your learning rhythm", "学习节奏"))
        Spacer(Modifier.height(10.dp))
        LabelValue(
            t(state, "Reviews due", "待复习词汇"),
            (state.today?.dueReviews ?: 0).toString(),
        )
        Spacer(Modifier.height(12.dp))
        val reviewAction = t(state, "Review vocabulary  →", "复习词汇  →")
        PrimaryAction(
            reviewAction,
            viewModel::showReviews,
            enabled = (state.today?.dueReviews ?: 0) > 0,
        )
    }
}

/**
 * Renders a loaded story: the header and optional background, every conversation turn with
 * highlighted expressions, the vocabulary list, and a practice button. Tapping a highlight or a
 * vocabulary row calls openCard. Double tap or long press on turn text sends a word to
 * onDictionaryWord.
 */
@Composable
fun ReaderScreen(
    state: StudyUiState,
    viewModel: StudyViewModel,
    onDictionaryWord: (String) -> Unit,
) {
    val story = state.story ?: return
    // Maps participant id to display name. If two participants share an id, associate keeps the
    // later one. A turn whose speakerId matches no participant shows the raw id instead.
    val speakerNames = story.conversation.participants.associate { it.id to it.name }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Eyebrow(t(state, "READING IN CONTEXT", "语境阅读") + "  ·  ${story.level}")
        Heading(story.title)
        story.description?.let {
            Text(it, color = Ink.muted, fontSize = 14.sp)
        }
        story.background?.let { background ->
            PaperCard(color = Ink.blueMist) {
                SectionTitle(t(state, "Story background", "故事背景"))
                Spacer(Modifier.height(8.dp))
                Text(
                    t(state, background.en, background.zh),
                    color = Ink.navy,
                    fontSize = 15.sp,
                    lineHeight = 23.sp,
                )
            }
        }
        PaperCard {
            Text(
                t(
                    state,
                    "Tap a highlighted expression for its card. Long press or double tap a word for the offline dictionary.",
                    "点击高亮表达查看词卡；长按或双击单词可打开离线词典。",
                ),
                color = Ink.blue,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(16.dp))
            story.conversation.turns.forEach { turn ->
                Eyebrow(speakerNames[turn.speakerId] ?: turn.speakerId)
                Spacer(Modifier.height(5.dp))
                // Highlight taps report the occurrence's vocabularyId, which openCard receives as
                // a card id.
                HighlightedTurn(turn, { viewModel.openCard(it) }, onDictionaryWord)
                Spacer(Modifier.height(18.dp))
            }
        }
        PaperCard {
            LabelValue(
                t(state, "Vocabulary in this story", "故事词汇"),
                "${story.vocabulary.size} ${t(state, "expressions", "个表达")}",
            )
            Spacer(Modifier.height(10.dp))
            // Each vocabulary row opens the same card as tapping its highlight in the text.
            story.vocabulary.forEach { card ->
                Text(
                    card.expression,
                    Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.openCard(card.id) }
                        .padding(vertical = 8.dp),
                    color = Ink.forest,
                    fontSize = 17.sp,
                    fontFamily = FontFamily.Serif,
                )
            }
        }
        // Practice is offered only when the story has at least one exercise.
        if (story.exercises.isNotEmpty()) {
            val start = t(state, "Start practice  →", "开始练习  →")
            PrimaryAction(start, viewModel::startPractice)
        }
    }
}

/**
 * Draws one conversation turn with vocabulary occurrences styled as highlights. It keeps the last
 * text layout so that pointer positions can be turned into character offsets for tap, double tap
 * and long press.
 */
@Composable
private fun HighlightedTurn(
    turn: ConversationTurn,
    onWordTap: (String) -> Unit,
    onDictionaryWord: (String) -> Unit,
) {
    // Reset when turn.id changes and filled by onTextLayout. pointerInput is keyed on this value,
    // so the gesture handler restarts with the newest layout. Gestures that arrive before the
    // first layout are ignored.
    var layout by remember(turn.id) { mutableStateOf<TextLayoutResult?>(null) }
    // Occurrences are emitted in start order, and cursor marks the end of the text already
    // appended. An occurrence that starts before cursor, because it overlaps the previous
    // highlight, or that ends past the text is left unstyled. For example, in a 20-character turn
    // with [2,5) and [4,8), the first is highlighted, cursor becomes 5, and the second is skipped.
    val annotated = remember(turn.text, turn.occurrences) {
        buildAnnotatedString {
            val items = turn.occurrences.sortedBy { it.start }
            var cursor = 0
            items.forEach { occurrence ->
                if (occurrence.start < cursor || occurrence.end > turn.text.length) return@forEach
                append(turn.text.substring(cursor, occurrence.start))
                pushStyle(
                    SpanStyle(
                        color = Ink.forest,
                        fontWeight = FontWeight.SemiBold,
                        background = Ink.mist,
                    )
                )
                append(turn.text.substring(occurrence.start, occurrence.end))
                pop()
                cursor = occurrence.end
            }
            // Appends the text after the last highlight so that the annotated string always holds
            // the whole turn text.
            append(turn.text.substring(cursor))
        }
    }
    // The tap handler looks up the offset in turn.occurrences as given, taking the first
    // occurrence in list order whose half-open [start, end) range contains it. Double tap and long
    // press both pass the offset to dictionaryWordAt and forward only a non-null result.
    Text(
        annotated,
        Modifier
            .fillMaxWidth()
            .pointerInput(turn.id, layout) {
                detectTapGestures(
                    onTap = { point ->
                        val result = layout ?: return@detectTapGestures
                        val offset = result.getOffsetForPosition(point)
                        turn.occurrences.firstOrNull { offset in it.start until it.end }?.let {
                            onWordTap(it.vocabularyId)
                        }
                    },
                    onDoubleTap = { point ->
                        val result = layout ?: return@detectTapGestures
                        val offset = result.getOffsetForPosition(point)
                        dictionaryWordAt(turn.text, offset)?.let(onDictionaryWord)
                    },
                    onLongPress = { point ->
                        val result = layout ?: return@detectTapGestures
                        val offset = result.getOffsetForPosition(point)
                        dictionaryWordAt(turn.text, offset)?.let(onDictionaryWord)
                    },
                )
            },
        color = Ink.navy,
        fontSize = 19.sp,
        fontFamily = FontFamily.Serif,
        lineHeight = 30.sp,
        onTextLayout = { layout = it },
    )
}

/**
 * Shows the selected card's English definition as a bottom-sheet style column, capped at 600dp and
 * scrollable beyond that. It offers an offline dictionary lookup for single-word expressions and a
 * Details action that calls openWordDetails.
 */
@Composable
fun VocabularyMeaningSheet(
    state: StudyUiState,
    viewModel: StudyViewModel,
    onDictionaryWord: (String) -> Unit,
) {
    val story = state.story ?: return
    val card = story.vocabulary.firstOrNull { it.id == state.selectedCardId } ?: return
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 600.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Eyebrow(t(state, "WORD CARD", "词汇卡片"))
        Heading(card.expression)
        PaperCard {
            SectionTitle(t(state, "Simple meaning", "简明释义"))
            Spacer(Modifier.height(8.dp))
            Text(card.definition.en, fontSize = 17.sp, lineHeight = 26.sp, fontFamily = FontFamily.Serif)
        }
        // Trimming first lets " don't " qualify as "don't"; "look up" fails because the space is
        // neither a letter nor an apostrophe.
        val single = card.expression.trim()
        // Only single words (letters and apostrophes) can be looked up in the offline dictionary
        if (single.isNotEmpty() && single.all { ch -> ch.isLetter() || ch == '\'' }) {
            TextButton(onClick = { onDictionaryWord(single) }) {
                Text(
                    t(state, "Look up in offline dictionary", "在离线词典中查找"),
                    color = Ink.forest,
                )
            }
        }
        PrimaryAction(
            t(state, "Details  →", "查看详情  →"),
            viewModel::openWordDetails,
        )
    }
}

/**
 * Shows the full entry for the selected card, with wordDetails values taking precedence over the
 * card's fields. One pronunciation player is remembered for the life of this composition, and it
 * is stopped when the composition leaves, so audio does not keep playing after the screen closes.
 * When details are null, it shows a loading or failure message with a retry action.
 */
@Composable
fun WordDetailScreen(
    state: StudyUiState,
    viewModel: StudyViewModel,
) {
    val story = state.story ?: return
    val card = story.vocabulary.firstOrNull { it.id == state.selectedCardId } ?: return
    val details = state.wordDetails
    val player = remember { createPronunciationPlayer() }
    DisposableEffect(player) {
        onDispose { player.stop() }
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Heading(details?.word ?: card.expression)
        // A blank detail IPA counts as missing, so the card's IPA is used. If both are empty, no
        // pronunciation line is drawn.
        val pronunciation = details?.ipa?.takeIf { it.isNotBlank() } ?: card.ipa.orEmpty()
        if (pronunciation.isNotBlank()) {
            Text(
                pronunciation,
                color = Ink.blue,
                fontSize = 17.sp,
                fontFamily = FontFamily.Serif,
            )
        }
        val partOfSpeech = details?.partOfSpeech?.takeIf { it.isNotBlank() } ?: card.partOfSpeech
        val cefrLevel = details?.cefrLevel?.takeIf { it.isNotBlank() }
        // Blank and null labels are dropped before joining. Part of speech "verb" with CEFR "B2"
        // gives "verb  ·  B2"; with no CEFR level it gives just "verb"; with neither, no line is
        // drawn.
        listOfNotNull(
            partOfSpeech,
            cefrLevel,
        ).filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.let { labels ->
            Text(labels.joinToString("  ·  "), color = Ink.muted, fontSize = 13.sp)
        }
        if (details != null) {
            // Pronunciation paths are appended to the API base with this trailing path removed.
            // removeSuffix leaves the base unchanged when it does not end with that path.
            val baseUrl = viewModel.connection.apiBaseUrl
                .removeSuffix("/api/galnerel/v1")
            // The US button falls back to details.pronunciationUrl when the US entry is blank,
            // while UK has no fallback. Each button exists only for a non-blank path, and the row
            // is omitted when both paths are blank.
            val us = details.pronunciationUrls.us.ifBlank { details.pronunciationUrl }
            val uk = details.pronunciationUrls.uk
            if (us.isNotBlank() || uk.isNotBlank()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (us.isNotBlank()) {
                        TextButton(onClick = { player.play(baseUrl + us) }) {
                            Text("US")
                        }
                    }
                    if (uk.isNotBlank()) {
                        TextButton(onClick = { player.play(baseUrl + uk) }) {
                            Text("UK")
                        }
                    }
                }
            }
            if (details.pronunciation.isNotBlank()) Text(details.pronunciation, color = Ink.muted, fontSize = 13.sp)
        }
        DictionaryDetailSection(t(state, "Meaning", "释义")) {
            val english = details?.englishDefinition?.takeIf { it.isNotBlank() } ?: card.definition.en
            Text(
                english,
                color = Ink.navy,
                fontSize = 17.sp,
                lineHeight = 25.sp,
                fontFamily = FontFamily.Serif,
            )
            // The Chinese meaning appears only when translationLanguage is exactly "zh-CN". It
            // also falls back to the card's definition when the detail value is blank.
            if (state.preferences.translationLanguage == "zh-CN") {
                val chinese = details?.chineseMeaning?.takeIf { it.isNotBlank() } ?: card.definition.zh
                Text(
                    chinese,
                    Modifier.padding(top = 7.dp),
                    color = Ink.forest,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                )
            }
        }
        // While loading, only the progress text shows. Once loading ends with details still null,
        // the failure text and retry button appear.
        if (details == null) {
            Text(
                if (state.loading) {
                    t(state, "Preparing word details…", "正在准备词汇详情…")
                } else {
                    t(state, "Details could not be loaded.", "词汇详情暂时无法加载。")
                },
                color = Ink.muted,
                fontSize = 14.sp,
            )
            if (!state.loading) {
                PrimaryAction(
                    t(state, "Try again", "重试"),
                    viewModel::retryWordDetails,
                )
            }
        } else {
            if (details.examples.isNotEmpty()) {
                DictionaryDetailSection(t(state, "Examples", "例句")) {
                    details.examples.forEachIndexed { index, example ->
                        Text(
                            "${index + 1}.  $example",
                            color = Ink.navy,
                            fontSize = 14.sp,
                            lineHeight = 21.sp,
                        )
                    }
                }
            }
            // Each grouped section is drawn only if at least one of its lists is non-empty. Inside
            // a section, each row group hides itself when its items are all blank.
            if (listOf(
                    details.usageNotes,
                    details.grammaticalPatterns,
                    details.collocations,
                ).any { it.isNotEmpty() }
            ) {
                DictionaryDetailSection(t(state, "Usage & phrases", "用法与搭配")) {
                    DictionaryDetailRows(t(state, "Usage notes", "用法说明"), details.usageNotes)
                    DictionaryDetailRows(t(state, "Patterns", "句型"), details.grammaticalPatterns)
                    DictionaryDetailRows(t(state, "Collocations", "搭配"), details.collocations)
                }
            }
            if (details.registerLabels.isNotEmpty() ||
                details.countability.isNotBlank() ||
                details.transitivity.isNotBlank()
            ) {
                DictionaryDetailSection(t(state, "Grammar", "语法")) {
                    DictionaryDetailRows(t(state, "Register", "语体"), details.registerLabels)
                    // Single values are wrapped in one-element lists, so a blank countability or
                    // transitivity is filtered out by DictionaryDetailRows and shows no title.
                    DictionaryDetailRows(t(state, "Countability", "可数性"), listOf(details.countability))
                    DictionaryDetailRows(t(state, "Transitivity", "及物性"), listOf(details.transitivity))
                }
            }
            if (listOf(
                    details.commonlyConfusedWords,
                    details.wordForms,
                    details.synonyms,
                    details.antonyms,
                    details.wordFamily,
                ).any { it.isNotEmpty() }
            ) {
                DictionaryDetailSection(t(state, "Related words", "相关词汇")) {
                    DictionaryDetailRows(
                        t(state, "Commonly confused", "易混淆"),
                        details.commonlyConfusedWords,
                    )
                    DictionaryDetailRows(t(state, "Word forms", "词形"), details.wordForms)
                    DictionaryDetailRows(t(state, "Synonyms", "近义词"), details.synonyms)
                    DictionaryDetailRows(t(state, "Antonyms", "反义词"), details.antonyms)
                    DictionaryDetailRows(t(state, "Word family", "派生词"), details.wordFamily)
                }
            }
        }
    }
}

/**
 * Emits a spacer, a tinted title bar, a padded content column and a divider directly into the
 * caller's layout. In WordDetailScreen, the parent Column's 10dp spacing therefore also separates
 * these four pieces.
 */
@Composable
private fun DictionaryDetailSection(
    title: String,
    content: @Composable () -> Unit,
) {
    Spacer(Modifier.height(4.dp))
    Text(
        title,
        Modifier
            .fillMaxWidth()
            .background(Ink.blueMist, RoundedCornerShape(5.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        color = Ink.blue,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        content()
    }
    HorizontalDivider(color = Ink.hairline)
}

/**
 * Shows a title followed by one text line per non-blank item. The title never appears on its own,
 * because a list that is empty or entirely blank draws nothing.
 */
@Composable
private fun DictionaryDetailRows(
    title: String,
    items: List<String>,
) {
    val readableItems = items.filter { it.isNotBlank() }
    if (readableItems.isEmpty()) return
    Text(
        title,
        color = Ink.muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
    readableItems.forEach { item ->
        Text(
            item,
            color = Ink.navy,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    }
}
