package com.cyvilio.galnerel.study

import androidx.compose.ui.graphics.Color

/**
 * Shared palette of ARGB hex values with FF alpha, so every colour is fully opaque.
 */
object Ink {
    val Forest = Color(0xFF1B4D3E)
    val DeepForest = Color(0xFF003629)
    val Vellum = Color(0xFFFBF9F5)
    val Paper = Color(0xFFFFFFFF)
    val Cream = Color(0xFFF2EEE6)
    val Mist = Color(0xFFE3EFE9)
    val Navy = Color(0xFF1E252D)
    val Muted = Color(0xFF5A6472)
    val Blue = Color(0xFF3B4F7A)
    val BlueMist = Color(0xFFEAF0FA)
    val Ochre = Color(0xFFC47D2B)
    val Red = Color(0xFFB84233)
    val Hairline = Color(0xFFEAE5DC)
}
