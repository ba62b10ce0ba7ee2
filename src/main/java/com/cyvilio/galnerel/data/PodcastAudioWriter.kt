/*
 * Suspending sink that takes audio bytes in writes, then ends with commit or abort.
 */
package com.cyvilio.galnerel.data

interface PodcastAudioWriter {
    suspend fun write(bytes: ByteArray, count: Int)

    suspend fun commit()

    suspend fun abort()
}
