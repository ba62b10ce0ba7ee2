/*
 * Draws serif text and turns a long press or double tap into the word under the finger. The Text's
 * layout callback stores the latest measured layout, the gesture handlers use it to map the touch
 * point to a character offset, and dictionaryWordAt widens that offset to the whole word. Gestures
 * that arrive before the first layout do nothing.
 */
package com.cyvilio.galnerel.library

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit

@Composable
internal fun DictionaryText(
    text: String,
    modifier: Modifier,
    color: Color,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    onDictionaryWord: (String) -> Unit,
) {
    // Keyed on text, so a new string drops the previous layout instead of mapping touches against
    // stale glyph positions.
    val layout = remember(text) { mutableStateOf<TextLayoutResult?>(null) }
    // Keying on text restarts the detector so its handlers read the current string.
    val pointerModifier = modifier.pointerInput(text) {
        detectTapGestures(
            onLongPress = { offset ->
                layout.value?.let { measured ->
                    dictionaryWordAt(text, measured.getOffsetForPosition(offset))?.let(onDictionaryWord)
                }
            },
            onDoubleTap = { offset ->
                layout.value?.let { measured ->
                    dictionaryWordAt(text, measured.getOffsetForPosition(offset))?.let(onDictionaryWord)
                }
            },
        )
    }
    Text(
        text = text,
        color = color,
        fontFamily = FontFamily.Serif,
        fontSize = fontSize,
        lineHeight = lineHeight,
        modifier = pointerModifier,
        onTextLayout = { layout.value = it },
    )
}

/**
 * Example: in "it's ok", offset 2 (the apostrophe) has letters on both sides, so the scan runs
 * from 0 to 4 and returns "it's"; offset 4 (the space) falls back to offset 3 and gives the same
 * word.
 */
internal fun dictionaryWordAt(text: String, offset: Int): String? {
    // An offset equal to text.length, just past the last character, also returns null.
    if (offset !in text.indices) return null
    if (!text.isWordChar(offset)) {
        // A position right after a word still selects that word.
        if (offset <= 0 || !text.isWordChar(offset - 1)) return null
        // Recurses only once, because offset - 1 was just checked to be a word character.
        return dictionaryWordAt(text, offset - 1)
    }
    var start = offset
    var end = offset + 1
    while (start > 0 && text.isWordChar(start - 1)) start--
    while (end < text.length && text.isWordChar(end)) end++
    return text.substring(start, end).takeIf { word -> word.any(Char::isLetter) }
}

// An apostrophe belongs to a word only when it sits between two letters.
private fun String.isWordChar(index: Int): Boolean =
    this[index].isLetter() ||
        (this[index] == '\'' && index > 0 && index < lastIndex &&
            this[index - 1].isLetter() && this[index + 1].isLetter())
