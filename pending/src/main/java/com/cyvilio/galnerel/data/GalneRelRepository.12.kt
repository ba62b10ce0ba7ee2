package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.BookChapter
import com.cyvilio.galnerel.model.BookManifest
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter

class GalneRelRepository(
    private val localBooks: LocalEpubRepository?,
    private val imageCache: ImageCacheRepository?,
    private val responseCache: MemoryResponseCache,
) {
    private companion object

    suspend fun bookCover(id: String): ByteArray? {
        // Local ids never touch either cache. A null is returned when no local repository is
        // configured.
        if (id.startsWith("local:")) return localBooks?.cover(id)
        // The key includes the auth base URL, so covers from different servers never share an
        // entry.
        val key = "cover|${authBaseUrl()}|$id"
        val cache = imageCache
        return if (cache != null && cache.enabled)
            // Two cache tiers: the image cache, when enabled, wraps the five-minute persistent
            // response cache.
            cache.getOrLoad("book-cover|$key") { bookCoverFetch(key, id) }
        else
            bookCoverFetch(key, id)
    }

    // An empty cached payload means there is no cover.
    private suspend fun bookCoverFetch(key: String, bookId: String): ByteArray? = responseCache.getOrLoad(key, persistent = true, ttlMs = 5 * 60_000L) {
        // 5 * 60_000 ms is 300,000 ms, so five minutes.
        bookCoverLoader(bookId)
    }.takeIf { it.isNotEmpty() }

    suspend fun bookManifest(id: String): BookManifest {
        // Throws IllegalArgumentException when there is no local repository or the book is not
        // found.
        if (id.startsWith("local:")) return requireNotNull(localBooks?.book(id)).manifest
        // The id is URL-encoded so characters like "/" cannot alter the path.
        val path = "/publications/${id.encodeURLParameter()}/manifest"
        val method = HttpMethod.Get
        if (method == HttpMethod.Get) {
            val body = responseCache.getOrLoad(cacheKey("ireader", path), persistent = false, ttlMs = 30_000L) {
                // Decoded inside the loader as well, so a response that does not parse throws here.
                readerResponse(path, method, null).also { wireJson.decodeFromString(BookManifest.serializer(), it) }
            }
            // Decoded on every call, including cache hits.
            return wireJson.decodeFromString(BookManifest.serializer(), body)
        }
        val body = readerResponse(path, method, null)
        responseCache.invalidateUserData()
        return wireJson.decodeFromString(BookManifest.serializer(), body)
    }

    suspend fun bookChapter(id: String, chapterId: String): BookChapter {
        // Throws when no chapter matches; the first match wins.
        if (id.startsWith("local:")) return requireNotNull(localBooks?.book(id)?.chapters?.firstOrNull { it.chapterId == chapterId })
        val path = "/publications/${id.encodeURLParameter()}/chapters/${chapterId.encodeURLParameter()}"
        val method = HttpMethod.Get
        if (method == HttpMethod.Get) {
            val body = responseCache.getOrLoad(cacheKey("ireader", path), persistent = false, ttlMs = 30_000L) {
                // Decoded inside the loader as well, so a response that does not parse throws here.
                readerResponse(path, method, null).also { wireJson.decodeFromString(BookChapter.serializer(), it) }
            }
            return wireJson.decodeFromString(BookChapter.serializer(), body)
        }
        val body = readerResponse(path, method, null)
        responseCache.invalidateUserData()
        return wireJson.decodeFromString(BookChapter.serializer(), body)
    }

}
