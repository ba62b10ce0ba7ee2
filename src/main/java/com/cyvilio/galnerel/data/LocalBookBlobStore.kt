/*
 * A string-keyed text store whose default podcast-audio methods keep audio as Base64 text under
 * the same id, through put, get and remove. The default writer buffers written chunks in memory
 * and stores nothing until commit joins them into one array and passes it to putPodcastAudio.
 */
package com.cyvilio.galnerel.data

import kotlin.io.encoding.Base64

interface LocalBookBlobStore {
    suspend fun put(id: String, value: String)

    suspend fun get(id: String): String?

    suspend fun remove(id: String)

    suspend fun putPodcastAudio(
        id: String,
        episode: PodcastEpisode,
        bytes: ByteArray,
    ) {
        put(id, Base64.encode(bytes))
    }

    suspend fun getPodcastAudio(
        id: String,
        episode: PodcastEpisode? = null,
    ): ByteArray? = get(id)?.let(Base64.Default::decode)

    suspend fun getPodcastAudioLocation(
        id: String,
        episode: PodcastEpisode? = null,
    ): String? = null

    suspend fun ensurePodcastAudioWriteAccess() = Unit

    suspend fun openPodcastAudioWriter(
        id: String,
        episode: PodcastEpisode,
    ): PodcastAudioWriter = object : PodcastAudioWriter {
        private val chunks = mutableListOf<ByteArray>()
        private var length = 0

        override suspend fun write(bytes: ByteArray, count: Int) {
            // copyOf(count) keeps only the first count bytes, so the caller may reuse its buffer
            // once write returns.
            chunks += bytes.copyOf(count)
            length += count
        }

        override suspend fun commit() {
            // Writes of 3 and then 2 bytes give a 5-byte array, with the second chunk copied in at
            // offset 3.
            val output = ByteArray(length)
            var offset = 0
            chunks.forEach { chunk ->
                chunk.copyInto(output, destinationOffset = offset)
                offset += chunk.size
            }
            putPodcastAudio(id, episode, output)
            chunks.clear()
        }

        override suspend fun abort() {
            chunks.clear()
        }
    }

    suspend fun removePodcastAudio(id: String) = remove(id)
}
