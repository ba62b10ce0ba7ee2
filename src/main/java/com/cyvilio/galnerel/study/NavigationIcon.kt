package com.cyvilio.galnerel.study

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Declaration order fixes each ordinal and the iteration order of entries.
 */
enum class NavigationIcon {
    Study,
    Library,
    Listening,
    Profile,
}

/**
 * A plain shape for each tab: a book for Study, shelves for Library, a wave for Listening and a
 * head for Profile. The active tab is drawn filled, the others as outlines.
 */
fun navigationIcon(icon: NavigationIcon, active: Boolean): ImageVector =
    ImageVector.Builder(icon.name, 24.dp, 24.dp, 24f, 24f).apply {
        val path = when (icon) {
            NavigationIcon.Study -> "M4,4h7v16h-7z M13,4h7v16h-7z"
            NavigationIcon.Library -> "M3,4h18v4h-18z M3,10h18v4h-18z M3,16h18v4h-18z"
            NavigationIcon.Listening -> "M3,10h3v4h-3z M8,6h3v12h-3z M13,3h3v18h-3z M18,8h3v8h-3z"
            NavigationIcon.Profile -> "M8,3h8v8h-8z M4,14h16v7h-16z"
        }
        addPath(
            pathData = PathParser().parsePathString(path).toNodes(),
            fill = if (active) SolidColor(Color.Black) else null,
            stroke = if (active) null else SolidColor(Color.Black),
            strokeLineWidth = 1.5f,
        )
    }.build()
