package com.cyvilio.galnerel.listening

/** Requests the device permission needed to read local audio. */
interface LocalAudioPermissionHost {
    /**
     * Suspends until there is an answer; true means local audio access was granted.
     */
    suspend fun requestLocalAudioPermission(): Boolean
}
