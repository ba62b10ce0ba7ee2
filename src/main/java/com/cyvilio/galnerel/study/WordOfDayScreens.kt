/*
 * Renders a Word of the Day entry in two forms: a compact card and a scrolling dictionary sheet.
 * The card shows the word, at most two pronunciations, an optional part of speech and a summary
 * clipped to three lines, and it hands taps to the caller's onClick. The sheet shows every
 * pronunciation and a featured meaning with a three-way fallback. After that come the optional
 * etymology, per-entry senses, usage notes, synonyms and antonyms, and a link that opens
 * word.sourceUrl. Three private helpers give the sheet consistent headings, numbered sense rows
 * and evenly spaced dividers. Both screens read only their parameters and hold no state of their
 * own.
 */
package com.cyvilio.galnerel.study

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilio.galnerel.model.DictionarySense
import com.cyvilio.galnerel.model.WordOfDay

/**
 * The whole card is the tap target, so the arrow label at the bottom has no click handler of its
 * own; tapping anywhere calls onClick.
 */
@Composable
fun WiktionaryWordOfDayCard(word: WordOfDay, state: StudyUiState, onClick: () -> Unit) {
    PaperCard(
        modifier = Modifier
            .clickable(onClick = onClick)
            .semantics {
                // The description includes word.word, so an accessibility service can tell which
                // entry the card opens.
                contentDescription = t(
                    state,
                    "Open Word of the Day dictionary entry for ${word.word}",
                    "查看每日一词 ${word.word} 的词典释义",
                )
            },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).background(Ink.ochre, CircleShape))
            Eyebrow(t(state, "WORD OF THE DAY", "每日一词"))
        }
        Spacer(Modifier.height(12.dp))
        Text(word.word, color = Ink.deepForest, fontSize = 30.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif, lineHeight = 36.sp)
        // Only the first two pronunciations are joined; for ["a", "b", "c"] the line reads "a  ·
        // b". The spacer sits inside the check, so no gap is left when the list is empty.
        if (word.pronunciations.isNotEmpty()) {
            Spacer(Modifier.height(3.dp))
            Text(
                word.pronunciations.take(2).joinToString("  ·  "),
                color = Ink.blue,
                fontSize = 13.sp,
                fontFamily = FontFamily.Serif,
            )
        }
        // A null part of speech renders nothing, and no spacer is added for it.
        word.featuredPartOfSpeech?.let {
            Text(it, color = Ink.muted, fontSize = 12.sp, fontStyle = FontStyle.Italic)
        }
        Spacer(Modifier.height(9.dp))
        // The summary is cut at three lines with an ellipsis; the sheet gives the full meaning
        // instead.
        Text(
            word.summary,
            color = Ink.navy,
            fontSize = 14.sp,
            lineHeight = 21.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(14.dp))
        HorizontalDivider(color = Ink.hairline)
        Spacer(Modifier.height(11.dp))
        // fillMaxWidth together with TextAlign.End pushes the label to the right edge.
        Text(
            t(state, "View dictionary entry  ↗", "查看词典释义  ↗"),
            modifier = Modifier.fillMaxWidth(),
            color = Ink.forest,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Dictionary-style sheet for a Word of the Day entry.
 */
@Composable
fun WiktionaryWordOfDaySheet(word: WordOfDay, state: StudyUiState) {
    // The handler is read here because a CompositionLocal can only be read during composition, and
    // the click lambda below runs outside it.
    val uriHandler = LocalUriHandler.current
    // The sheet grows with its content up to 680dp and scrolls after that. Padding comes after
    // verticalScroll, so the bottom 28dp scrolls with the content rather than staying fixed.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 680.dp)
            .verticalScroll(rememberScrollState())
            .padding(start = 22.dp, end = 22.dp, bottom = 28.dp),
    ) {
        Eyebrow("WIKTIONARY  /  ${t(state, "WORD OF THE DAY", "每日一词")}")
        Spacer(Modifier.height(13.dp))
        Text(
            word.word,
            color = Ink.deepForest,
            fontSize = 37.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Serif,
            lineHeight = 44.sp,
        )
        if (word.pronunciations.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            // All pronunciations are shown here, unlike the card's limit of two.
            Text(
                word.pronunciations.joinToString("  ·  "),
                color = Ink.blue,
                fontSize = 17.sp,
                fontFamily = FontFamily.Serif,
            )
        }

        Spacer(Modifier.height(18.dp))
        HorizontalDivider(color = Ink.hairline)
        Spacer(Modifier.height(18.dp))

        DictionarySectionTitle(t(state, "Featured meaning", "今日精选释义"))
        Spacer(Modifier.height(9.dp))
        // Branch order matters. Featured entries win whenever they exist. With no entries and no
        // definitions, the summary becomes a single sense numbered 1. Otherwise each definition is
        // numbered from 1, so ["x", "y"] gives "1." x and "2." y.
        when {
            word.featuredEntries.isNotEmpty() -> word.featuredEntries.forEach { entry ->
                Text(entry.partOfSpeech, color = Ink.muted, fontSize = 13.sp, fontStyle = FontStyle.Italic)
                Spacer(Modifier.height(7.dp))
                // Numbering restarts at 1 for each featured entry.
                entry.senses.forEachIndexed { index, sense -> DictionarySenseRow(index + 1, sense) }
            }
            word.featuredDefinitions.isEmpty() -> DictionarySenseRow(1, DictionarySense(word.summary))
            else -> word.featuredDefinitions.forEachIndexed { index, definition ->
                DictionarySenseRow(index + 1, DictionarySense(definition))
            }
        }
        // A note is skipped when it is null or blank, such as " ". Etymology and usage notes, by
        // contrast, render for any non-null value.
        word.note?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(7.dp))
            Text(it, color = Ink.muted, fontSize = 13.sp, lineHeight = 20.sp)
        }

        word.etymology?.let { etymology ->
            DictionaryDivider()
            DictionarySectionTitle(t(state, "Etymology", "词源"))
            Spacer(Modifier.height(9.dp))
            Text(etymology, color = Ink.navy, fontSize = 14.sp, lineHeight = 22.sp)
        }

        // Each entry gets a divider and its part of speech as a heading; an empty list adds
        // nothing.
        word.entries.forEach { entry ->
            DictionaryDivider()
            DictionarySectionTitle(entry.partOfSpeech)
            Spacer(Modifier.height(10.dp))
            entry.senses.forEachIndexed { index, sense -> DictionarySenseRow(index + 1, sense) }
        }

        word.usageNotes?.let { usageNotes ->
            DictionaryDivider()
            DictionarySectionTitle(t(state, "Usage notes", "用法说明"))
            Spacer(Modifier.height(9.dp))
            Text(usageNotes, color = Ink.navy, fontSize = 14.sp, lineHeight = 22.sp)
        }
        if (word.synonyms.isNotEmpty()) {
            DictionaryDivider()
            DictionarySectionTitle(t(state, "Synonyms", "近义词"))
            Spacer(Modifier.height(9.dp))
            Text(word.synonyms.joinToString("  ·  "), color = Ink.navy, fontSize = 14.sp, lineHeight = 22.sp)
        }
        if (word.antonyms.isNotEmpty()) {
            DictionaryDivider()
            DictionarySectionTitle(t(state, "Antonyms", "反义词"))
            Spacer(Modifier.height(9.dp))
            Text(word.antonyms.joinToString("  ·  "), color = Ink.navy, fontSize = 14.sp, lineHeight = 22.sp)
        }

        // The final divider is always drawn, even when every optional section above was skipped.
        DictionaryDivider()
        Text(
            t(state, "Entry by Wiktionary contributors", "词条由维基词典贡献者编写"),
            color = Ink.muted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(7.dp))
        // Because clickable comes before padding, the 8dp vertical padding is inside the touch
        // area, which enlarges the target.
        Text(
            t(state, "Open full entry on Wiktionary  ↗", "在维基词典查看完整词条  ↗"),
            modifier = Modifier
                .clickable { uriHandler.openUri(word.sourceUrl) }
                .padding(vertical = 8.dp),
            color = Ink.forest,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * One heading style is shared by the fixed section titles and the per-entry part-of-speech
 * headings.
 */
@Composable
private fun DictionarySectionTitle(title: String) {
    Text(title, color = Ink.deepForest, fontSize = 21.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif)
}

/**
 * Callers pass a 1-based number. Top alignment keeps the number level with the first line of a
 * definition that wraps.
 */
@Composable
private fun DictionarySenseRow(number: Int, sense: DictionarySense) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text("$number.", color = Ink.ochre, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Column {
            Text(sense.definition, color = Ink.navy, fontSize = 14.sp, lineHeight = 22.sp)
            // The example line and its spacer appear only when the sense has a non-null example.
            sense.example?.let {
                Spacer(Modifier.height(5.dp))
                Text(it, color = Ink.muted, fontSize = 13.sp, fontStyle = FontStyle.Italic, lineHeight = 20.sp)
            }
        }
    }
}

/**
 * The 16dp gaps above and below the line let callers place a section title right after the divider
 * without adding their own spacer.
 */
@Composable
private fun DictionaryDivider() {
    Spacer(Modifier.height(16.dp))
    HorizontalDivider(color = Ink.hairline)
    Spacer(Modifier.height(16.dp))
}
