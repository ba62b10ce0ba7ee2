package com.cyvilio.galnerel.listening

/**
 * On Android, listening screens always use the mobile layout.
 */
internal actual fun isMobileListeningPlatform(): Boolean = true
