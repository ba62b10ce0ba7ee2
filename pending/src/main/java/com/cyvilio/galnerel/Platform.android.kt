package com.cyvilio.galnerel

/**
 * Builds a new AndroidPlatform on every call; nothing is cached.
 */
actual fun getPlatform(): Platform = AndroidPlatform()
