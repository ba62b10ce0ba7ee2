package com.cyvilio.galnerel.listening

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.cyvilio.galnerel.data.ImageCacheRepository
import com.cyvilio.galnerel.study.Ink
import com.cyvilio.galnerel.study.LocalImageCacheRepository
import java.util.concurrent.CancellationException

// Maps a podcast category to an emoji symbol; unknown categories get a microphone.
private fun categorySymbol(category: String): String = when (category) {
    "Sports" -> "\u26bd"
    "History" -> "\ud83c\udfdb\ufe0f"
    "Business" -> "\ud83d\udcbc"
    "True Crime" -> "\ud83d\udd0e"
    "Health & Fitness" -> "\ud83d\udc9a"
    "Science" -> "\ud83d\udd2c"
    "Arts" -> "\ud83c\udfa8"
    "News" -> "\ud83d\udcf0"
    "Technology" -> "\ud83d\udcbb"
    "Education" -> "\ud83d\udcda"
    "Comedy" -> "\ud83c\udfad"
    "Society & Culture" -> "\ud83d\udc65"
    else -> "\ud83c\udf99\ufe0f"
}

@Composable
private fun EmptyListening(message: String) {
    Text(message, color = Ink.muted, modifier = Modifier.padding(20.dp))
}

@Composable
private fun PodcastArtwork(url: String, title: String, modifier: Modifier) {
    val imageCache: ImageCacheRepository? = LocalImageCacheRepository.current
    // Keyed on url and imageCache so a new artwork starts from empty, unresolved state.
    val imageBytes = remember(url, imageCache) { mutableStateOf<ByteArray?>(null) }
    val resolved = remember(url, imageCache) { mutableStateOf(false) }
    LaunchedEffect(url, imageCache) {
        // With no usable cache or no url there is nothing to wait for.
        if (imageCache == null || !imageCache.enabled || url.isBlank()) {
            resolved.value = true
            return@LaunchedEffect
        }
        try {
            imageBytes.value = imageCache.podcastArtwork(url)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Fall back to the source URL when the cache lookup fails.
        }
        // Also reached after a failed lookup, so the source URL becomes the fallback.
        resolved.value = true
    }
    Box(
        modifier.background(Ink.mist, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Cached bytes win. While a lookup is pending the model stays null and the placeholder
        // shows, so the URL is not loaded before the cache answers.
        val model = imageBytes.value
            ?: if (resolved.value || imageCache == null || !imageCache.enabled) url else null
        // A blank url always shows the placeholder, whatever the model.
        if (model != null && url.isNotBlank()) {
            AsyncImage(
                model = model,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text("♫", color = Ink.forest, fontSize = 30.sp)
        }
    }
}
