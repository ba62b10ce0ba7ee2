/*
 * Builds one AndroidPodcastPlayer per application context and keeps it across recompositions, so
 * the same player instance survives redraws.
 */
package com.cyvilio.galnerel.listening

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun createPodcastPlayer(): PodcastPlayer {
    val appContext = LocalContext.current.applicationContext
    return remember(appContext) { AndroidPodcastPlayer(appContext) }
}
