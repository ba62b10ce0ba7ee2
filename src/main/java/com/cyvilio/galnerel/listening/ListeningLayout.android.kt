/*
 * The Android build always reports itself as a mobile listening platform.
 */
package com.cyvilio.galnerel.listening

internal fun isMobileListeningPlatform(): Boolean = true
