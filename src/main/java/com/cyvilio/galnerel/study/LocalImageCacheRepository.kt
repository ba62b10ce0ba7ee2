/*
 * Gives composables an optional image cache repository, which stays null unless a provider
 * supplies one.
 */
package com.cyvilio.galnerel.study

import androidx.compose.runtime.staticCompositionLocalOf
import com.cyvilio.galnerel.data.ImageCacheRepository

val LocalImageCacheRepository = staticCompositionLocalOf<ImageCacheRepository?> { null }
