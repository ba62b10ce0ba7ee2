/*
 * Puts a read-through layer over an ImageFileCache and downloads podcast artwork into it. On a
 * miss it runs the caller's loader and stores any non-empty result. A generation counter, guarded
 * by a mutex and bumped by clear, stops a load that began before a clear from being written after
 * it.
 */
package com.cyvilio.galnerel.data

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ImageCacheRepository(
    private val files: ImageFileCache,
    private val client: HttpClient = createGalneRelHttpClient(),
) {
    private val writeMutex = Mutex()
    private var generation = 0L

    val enabled: Boolean
        get() = files.enabled

    suspend fun getOrLoad(key: String, loader: suspend () -> ByteArray?): ByteArray? {
        // When the cache is disabled, the loader's result is passed through untouched, even if it
        // is empty.
        if (!enabled) return loader()

        files.get(key)?.let { return it }

        // Skip storing the result if the cache was cleared while loading.
        val startGeneration = writeMutex.withLock { generation }
        val loaded = loader() ?: return null
        // Empty results are neither stored nor returned, so the caller sees null.
        if (loaded.isEmpty()) return null

        writeMutex.withLock {
            if (generation == startGeneration) files.put(key, loaded)
        }
        return loaded
    }

    suspend fun podcastArtwork(url: String): ByteArray? {
        // Non-HTTPS URLs yield null without any request being made.
        if (!enabled || !url.startsWith("https://")) return null

        val key = "podcast-artwork|$url"
        return getOrLoad(key) {
            val request = HttpRequestBuilder().apply {
                url(url)
                method = HttpMethod.Get
            }
            HttpStatement(request, client).execute { response ->
                if (!response.status.isSuccess()) return@execute null

                val channel = response.bodyAsChannel()
                val buffer = ByteArray(32 * 1024)
                val chunks = ArrayList<ByteArray>()
                var total = 0

                while (true) {
                    val read = channel.readAvailable(buffer)
                    if (read < 0) break
                    if (read == 0) continue

                    total += read
                    // Past 8 MiB (8,388,608 bytes) the download is dropped. The null result is not
                    // cached, so a later call tries again.
                    if (total > 8L * 1024L * 1024L) return@execute null
                    chunks += buffer.copyOf(read)
                }

                // An empty body yields null rather than a zero-length array.
                if (total == 0) return@execute null
                // Chunks are joined in order; for example, reads of 32768 and 100 bytes give a
                // 32868-byte array.
                val result = ByteArray(total)
                var offset = 0
                chunks.forEach { chunk ->
                    chunk.copyInto(result, destinationOffset = offset)
                    offset += chunk.size
                }
                result
            }
        }
    }

    suspend fun info(): ImageCacheInfo = files.info()

    /**
     * Holding the lock means bumping the generation and clearing the files happen with no put in
     * between.
     */
    suspend fun clear(): ImageCacheInfo = writeMutex.withLock {
        generation += 1
        files.clear()
        files.info()
    }

}
