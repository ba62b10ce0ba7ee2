/*
 * Supplies a local audio scanner for Compose, built from the current Android context.
 */
package com.cyvilio.galnerel.listening

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberLocalAudioScanner(): LocalAudioScanner {
    val context = LocalContext.current
    // Keyed on the context, so a new scanner is built only when the context changes.
    return remember(context) { AndroidLocalAudioScanner(context) }
}
