/*
 * Defines a shared palette of Compose colours as singleton fields; each value is written
 * 0xAARRGGBB with alpha FF, so every colour is fully opaque.
 */
package com.cyvilio.galnerel.study

import androidx.compose.ui.graphics.Color

object Ink {
    val forest = Color(0xFF1B4D3E)
    val deepForest = Color(0xFF003629)
    val vellum = Color(0xFFFBF9F5)
    val paper = Color(0xFFFFFFFF)
    val cream = Color(0xFFF2EEE6)
    val mist = Color(0xFFE3EFE9)
    val navy = Color(0xFF1E252D)
    val muted = Color(0xFF5A6472)
    val blue = Color(0xFF3B4F7A)
    val blueMist = Color(0xFFEAF0FA)
    val ochre = Color(0xFFC47D2B)
    val red = Color(0xFFB84233)
    val hairline = Color(0xFFEAE5DC)
    val graphite = Color(0xFF3A3F45)
}
