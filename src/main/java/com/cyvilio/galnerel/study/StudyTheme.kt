/*
 * Supplies the study screens' Material 3 theme and a small set of styled building blocks.
 * StudyTheme installs a light color scheme built from Ink values, and the helpers below set their
 * own colors and sizes from Ink directly rather than reading the theme. Screens wrap their content
 * in StudyTheme and compose Heading, SectionTitle, Eyebrow, PaperCard, PrimaryAction and
 * LabelValue inside it.
 */
package com.cyvilio.galnerel.study

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Color roles not named here keep the lightColorScheme defaults.
 */
private val scheme = lightColorScheme(
    primary = Ink.forest,
    onPrimary = Ink.paper,
    primaryContainer = Ink.mist,
    onPrimaryContainer = Ink.deepForest,
    secondary = Ink.blue,
    background = Ink.vellum,
    onBackground = Ink.navy,
    surface = Ink.paper,
    onSurface = Ink.navy,
    error = Ink.red,
)

/**
 * Only colors are overridden; typography and shapes stay Material defaults, which is why the text
 * helpers set font family, size and weight themselves.
 */
@Composable
fun StudyTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = scheme, content = content)

@Composable
fun Heading(text: String, modifier: Modifier = Modifier) = Text(
    text = text,
    modifier = modifier,
    color = Ink.navy,
    fontFamily = FontFamily.Serif,
    fontSize = 27.sp,
    lineHeight = 33.sp,
    fontWeight = FontWeight.SemiBold,
)

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) = Text(
    text = text,
    modifier = modifier,
    color = Ink.navy,
    fontFamily = FontFamily.Serif,
    fontSize = 20.sp,
    lineHeight = 26.sp,
    fontWeight = FontWeight.Medium,
)

/**
 * The text is uppercased when drawn, so callers pass normal case; "next step" shows as "NEXT
 * STEP".
 */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier) = Text(
    text = text.uppercase(),
    modifier = modifier,
    color = Ink.blue,
    fontSize = 11.sp,
    letterSpacing = 1.sp,
    fontWeight = FontWeight.SemiBold,
)

/**
 * Background and border share one 16dp shape so their corners line up, and padding comes last so
 * the 18dp inset sits inside the border.
 */
@Composable
fun PaperCard(
    modifier: Modifier = Modifier,
    color: Color = Ink.paper,
    content: @Composable () -> Unit,
) = Column(
    modifier = modifier
        .fillMaxWidth()
        .background(color, RoundedCornerShape(16.dp))
        .border(1.dp, Ink.hairline, RoundedCornerShape(16.dp))
        .padding(18.dp),
) { content() }

/**
 * Only the enabled colors are set, so a disabled button falls back to the ButtonDefaults disabled
 * colors.
 */
@Composable
fun PrimaryAction(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) = Button(
    onClick = onClick,
    enabled = enabled,
    modifier = modifier.fillMaxWidth(),
    shape = RoundedCornerShape(9.dp),
    contentPadding = PaddingValues(horizontal = 18.dp, vertical = 13.dp),
    colors = ButtonDefaults.buttonColors(containerColor = Ink.forest, contentColor = Ink.paper),
) {
    Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * SpaceBetween puts the label at the left edge and the value at the right; Top alignment keeps
 * their first lines level when one of them wraps.
 */
@Composable
fun LabelValue(label: String, value: String) = Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.Top,
) {
    Text(label, color = Ink.muted, fontSize = 13.sp)
    Text(value, color = Ink.navy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}
