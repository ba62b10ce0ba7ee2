/*
 * Defines the listening icons and builds each one as a 24dp vector from a short SVG-style path
 * string. Each enum constant maps to one path plus a flag. The flag chooses between a solid black
 * fill and a black outline 2 units wide.
 */
package com.cyvilio.galnerel.listening

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

internal enum class ListeningIcon {
    Back,
    Search,
    Trending,
    Shows,
    Channels,
    Categories,
    Following,
    Downloads,
    Downloaded,
    Saved,
    SavedFilled,
    Play,
    Pause,
    Chevron,
    Local,
}

/**
 * A plain shape for each listening icon; the filled and outlined pairs (Saved and SavedFilled,
 * Downloads and Downloaded, Play and Pause) differ so their states tell apart.
 */
internal fun listeningIcon(icon: ListeningIcon): ImageVector =
    ImageVector.Builder(icon.name, 24.dp, 24.dp, 24f, 24f).apply {
        // Each branch yields a path string and whether it is filled. For example, Back is an open
        // polyline from 15,4 through 7,12 to 15,20, drawn as a stroke.
        val (path, filled) = when (icon) {
            ListeningIcon.Back -> "M15,4L7,12L15,20" to false
            ListeningIcon.Search -> "M4,4h11v11h-11z M15,15L20,20" to false
            ListeningIcon.Trending -> "M3,18L9,11L13,15L21,6" to false
            ListeningIcon.Shows -> "M3,5h18v14h-18z" to false
            ListeningIcon.Channels -> "M3,4h8v7h-8z M13,4h8v7h-8z M3,13h8v7h-8z M13,13h8v7h-8z" to false
            ListeningIcon.Categories -> "M4,4h7v7h-7z M13,4h7v7h-7z M4,13h7v7h-7z" to false
            ListeningIcon.Following -> "M12,3L15,9L21,10L16.5,14.5L18,21L12,17.5L6,21L7.5,14.5L3,10L9,9z" to false
            ListeningIcon.Downloads -> "M12,3V15 M6,10L12,16L18,10 M4,20h16" to false
            ListeningIcon.Downloaded -> "M4,4h16v16h-16z" to true
            ListeningIcon.Saved -> "M6,3h12v18l-6,-5l-6,5z" to false
            ListeningIcon.SavedFilled -> "M6,3h12v18l-6,-5l-6,5z" to true
            ListeningIcon.Play -> "M7,4L19,12L7,20z" to true
            ListeningIcon.Pause -> "M6,4h4v16h-4z M14,4h4v16h-4z" to true
            ListeningIcon.Chevron -> "M9,4L17,12L9,20" to false
            ListeningIcon.Local -> "M9,4h10v4h-8v10a3,3 0,1 1,-2,-2.8z" to true
        }
        // Exactly one of fill or stroke is set, so filled shapes get no outline and outlined
        // shapes stay hollow. The line width has no effect when stroke is null.
        addPath(
            pathData = PathParser().parsePathString(path).toNodes(),
            fill = if (filled) SolidColor(Color.Black) else null,
            stroke = if (filled) null else SolidColor(Color.Black),
            strokeLineWidth = 2f,
        )
    }.build()
