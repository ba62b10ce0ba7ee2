/*
 * Looks up a word in JSON dictionary files bundled as resources and shows the entry in a
 * scrollable Compose sheet. OfflineDictionary.lookup picks a bucket file from the word's first
 * letter, parses that file once into a map of Found entries and caches it; a failed read or parse
 * is reported as NotInstalled. OfflineDictionarySheet starts with a null result and shows a
 * loading message, runs the lookup in a LaunchedEffect keyed by the word, and then lays out either
 * the parsed entry or a message. dictionaryDisplay splits the raw definition text into headword,
 * grammar, pronunciation, origin and definition lines, and DictionaryDefinitionLine styles each
 * definition line as numbered, lettered or plain.
 */
package com.cyvilio.galnerel.study

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.cyvilio.galnerel.study.generated.resources.Res
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * One bucket per lowercased first letter, read from `a.json`, `b.json`, … `z.json`, with
 * `other.json` for everything else. A bucket is loaded on first use and then kept in memory.
 */
object OfflineDictionary {
    /**
     * Maps a bucket id to its parsed entries, keyed by lowercase headword. Only successful loads
     * are stored, so a bucket that failed to read or parse is read again on the next lookup.
     */
    private val buckets = mutableMapOf<String, Map<String, DictionaryResult.Found>>()

    suspend fun lookup(word: String): DictionaryResult {
        // Trimming and lowercasing make " Apple " and "apple" the same key, so the bucket's JSON
        // keys must already be trimmed and lowercase to ever match.
        val key = word.trim().lowercase()
        // An empty or all-whitespace word is reported as Missing without reading any file.
        if (key.isEmpty()) return DictionaryResult.Missing
        // Only ASCII a to z pick a letter bucket: "apple" reads a.json, while "éclair" or "42"
        // read other.json.
        val bucketId = key.first().takeIf { it in 'a'..'z' }?.toString() ?: "other"

        // A cached bucket is reused. Otherwise it is read and parsed inside run, and the return
        // inside run exits lookup entirely.
        val index = buckets[bucketId] ?: run {
            // runCatching and mapCatching turn any failure (a missing resource, bad JSON or a
            // non-object entry) into null, which becomes NotInstalled for the whole lookup.
            val loaded = runCatching {
                Res.readBytes("files/dictionary/$bucketId.json").decodeToString()
            }.mapCatching { json ->
                Json.parseToJsonElement(json).jsonObject.mapValues { (_, value) ->
                    val entry = value.jsonObject
                    // Each entry needs a "definition" string and an "images" array of strings.
                    // getValue throws on a missing field, so one malformed entry makes the whole
                    // bucket count as not installed.
                    DictionaryResult.Found(
                        definition = entry.getValue("definition").jsonPrimitive.content,
                        images = entry.getValue("images").jsonArray.map { it.jsonPrimitive.content },
                    )
                }
            }.getOrNull() ?: return DictionaryResult.NotInstalled
            loaded.also { buckets[bucketId] = it }
        }
        // A word absent from a loaded bucket is Missing, which the sheet words differently from
        // NotInstalled.
        return index[key] ?: DictionaryResult.Missing
    }
}

/**
 * Parsed view of a raw definition string. Grammar, pronunciation and origin are null when the text
 * does not contain them.
 */
internal data class DictionaryDisplay(
    val headwordLine: String,
    val grammar: String?,
    val pronunciation: String?,
    val origin: String?,
    val definitionLines: List<String>,
)

// The first line holds "(grammar) pronunciation"; a later "[[...]]" line holds the word origin.
private fun dictionaryDisplay(raw: String): DictionaryDisplay {
    /**
     * Lines are trimmed and blank ones are dropped, so the first non-blank line is treated as the
     * headword line.
     */
    val lines = raw.lines().map { it.trim() }.filter { it.isNotEmpty() }
    /**
     * Only the first parenthesized group on the headword line is used. For example, "lead (n.)
     * led" gives the grammar "n.".
     */
    val accentMatch = lines.firstOrNull()?.let { Regex("\\(([^)]+)\\)").find(it) }
    /**
     * Pronunciation is whatever follows that group's closing parenthesis, trimmed. "lead (n.) led"
     * gives "led", and nothing after the parenthesis gives null.
     */
    val pronunciation = accentMatch?.range?.last?.let {
        lines.firstOrNull()?.substring(it + 1)?.trim()?.takeIf { value -> value.isNotEmpty() }
    }
    /**
     * The origin comes from the first later line that starts with "[[". "[[ from Latin ]]" becomes
     * "from Latin", and "[[]]" becomes an empty string.
     */
    val origin = lines.drop(1)
        .firstOrNull { it.startsWith("[[") }
        ?.removePrefix("[[")
        ?.removeSuffix("]]")
        ?.trim()
    /**
     * Definition lines drop every "[[" line, not only the first, and never include the headword
     * line. An empty raw string gives an empty headwordLine and no definitions.
     */
    return DictionaryDisplay(
        headwordLine = lines.firstOrNull().orEmpty(),
        grammar = accentMatch?.groupValues?.getOrNull(1),
        pronunciation = pronunciation,
        origin = origin,
        definitionLines = lines.drop(1).filterNot { it.startsWith("[[") },
    )
}

/**
 * Shows the header at once and fills in the entry when the asynchronous lookup for word completes.
 * The chinese flag switches every label between Chinese and English.
 */
@Composable
fun OfflineDictionarySheet(word: String, chinese: Boolean) {
    // The state is keyed by word, so a new word resets the result to null, which shows the loading
    // text until that word's lookup finishes.
    val result = remember(word) { mutableStateOf<DictionaryResult?>(null) }
    // The effect restarts when word changes, cancelling the lookup still running for the old word.
    LaunchedEffect(word) { result.value = OfflineDictionary.lookup(word) }
    // Height is capped at 680dp, and the content scrolls inside that limit.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 680.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Ink.mist, RoundedCornerShape(20.dp))
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Eyebrow(if (chinese) "离线词典" else "OFFLINE DICTIONARY")
            Text(
                text = word,
                color = Ink.deepForest,
                fontSize = 34.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Serif,
                lineHeight = 40.sp,
            )
            Text(
                text = if (chinese) "韦氏新世界大学词典 · 第五版" else "Webster's New World College Dictionary · Fifth Edition",
                color = Ink.muted,
                fontSize = 12.sp,
            )
        }
        // A null result (still loading), Missing and NotInstalled all fall to the else branch
        // below.
        when (val current = result.value) {
            is DictionaryResult.Found -> {
                // Parsing is remembered per definition string, so recompositions do not re-run the
                // regexes.
                val display = remember(current.definition) { dictionaryDisplay(current.definition) }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Ink.paper, RoundedCornerShape(18.dp))
                        .border(1.dp, Ink.hairline, RoundedCornerShape(18.dp))
                        .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (display.pronunciation != null) {
                        Eyebrow(if (chinese) "读音参考" else "PRONUNCIATION GUIDE")
                        Text(
                            text = display.pronunciation,
                            color = Ink.forest,
                            fontSize = 19.sp,
                            lineHeight = 26.sp,
                        )
                    }
                    val partOfSpeech = display.grammar
                    if (partOfSpeech != null) {
                        Text(
                            text = partOfSpeech,
                            color = Ink.navy,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier
                                .background(Ink.cream, RoundedCornerShape(8.dp))
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                        )
                    }
                    // The raw headword line is shown as a fallback whenever the parse found no
                    // pronunciation or no grammar, so the reader still sees the unparsed text.
                    if (display.pronunciation == null || display.grammar == null) {
                        Text(
                            text = display.headwordLine,
                            color = Ink.muted,
                            fontSize = 13.sp,
                        )
                    }
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Ink.paper, RoundedCornerShape(18.dp))
                        .border(1.dp, Ink.hairline, RoundedCornerShape(18.dp))
                        .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    SectionTitle(if (chinese) "释义" else "Definitions")
                    for (line in display.definitionLines) {
                        DictionaryDefinitionLine(line)
                    }
                }
                // A blank origin, such as the one that "[[]]" produces, hides the origin box.
                val origin = display.origin?.takeIf { it.isNotBlank() }
                if (origin != null) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Ink.blueMist, RoundedCornerShape(16.dp))
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Eyebrow(if (chinese) "词源" else "WORD ORIGIN")
                        Text(
                            text = origin,
                            color = Ink.muted,
                            fontSize = 13.sp,
                            lineHeight = 20.sp,
                        )
                    }
                }
                // Each image file is read separately, so one that fails to load is skipped without
                // affecting the others.
                for (file in current.images) {
                    // The state is keyed by file, so each image keeps its own bytes. Null means
                    // the file is not yet read or the read failed, and nothing is drawn for it.
                    val imageData = remember(file) { mutableStateOf<ByteArray?>(null) }
                    LaunchedEffect(file) {
                        imageData.value = try {
                            Res.readBytes("files/dictionary/assets/$file")
                        } catch (e: Exception) {
                            null
                        }
                    }
                    val bytes = imageData.value
                    if (bytes != null) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Ink.paper, RoundedCornerShape(16.dp))
                                .border(1.dp, Ink.hairline, RoundedCornerShape(16.dp))
                                .padding(12.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Coil decodes the raw bytes. The image fits within the full width and
                            // at most 260dp of height.
                            AsyncImage(
                                model = bytes,
                                contentDescription = word,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 260.dp),
                                contentScale = ContentScale.Fit,
                            )
                        }
                    }
                }
            }
            else -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Ink.paper, RoundedCornerShape(18.dp))
                        .border(1.dp, Ink.hairline, RoundedCornerShape(18.dp))
                        .padding(20.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The inner else is reached only when the result is null, meaning the lookup
                    // has not finished.
                    Text(
                        text = when (current) {
                            DictionaryResult.Missing -> if (chinese) "词典中没有找到这个词。" else "Word not found in this dictionary."
                            DictionaryResult.NotInstalled -> if (chinese) "离线词典尚未安装到此版本。" else "The offline dictionary is not installed in this build."
                            else -> if (chinese) "正在查词…" else "Looking up word…"
                        },
                        color = Ink.muted,
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Styles one definition line by its leading marker. The numbered pattern is tried before the
 * lettered one.
 */
@Composable
private fun DictionaryDefinitionLine(line: String) {
    // Matches a bare number with optional text. "2 to move fast" gives a badge "2" and the text
    // "to move fast", while "3" alone gives only the badge.
    val numbered = Regex("^(\\d+)(?:\\s+(.+))?$").matchEntire(line)
    // "a) quickly" is shown as "a." followed by "quickly", indented under the numbered sense. Only
    // a single lowercase ASCII letter is recognized.
    val lettered = Regex("^([a-z])\\)\\s*(.*)$").matchEntire(line)
    // Any line that matches neither pattern is shown as plain serif text, muted when it starts
    // with an em dash.
    when {
        numbered != null -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Text(numbered.groupValues[1], color = Ink.forest, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.background(Ink.mist, RoundedCornerShape(8.dp)).padding(horizontal = 9.dp, vertical = 3.dp))
            val definition = numbered.groupValues.getOrNull(2)?.takeIf { it.isNotBlank() }
            if (definition != null) Text(definition, color = Ink.navy, fontFamily = FontFamily.Serif, fontSize = 16.sp, lineHeight = 24.sp)
        }
        lettered != null -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.padding(start = 10.dp)) {
            Text("${lettered.groupValues[1]}.", color = Ink.forest, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(lettered.groupValues[2], color = Ink.navy, fontFamily = FontFamily.Serif, fontSize = 16.sp, lineHeight = 24.sp)
        }
        else -> Text(line, color = if (line.startsWith("—")) Ink.muted else Ink.navy, fontFamily = FontFamily.Serif, fontSize = 16.sp, lineHeight = 24.sp)
    }
}
