package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.BookProgress
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter

class GalneRelRepository(
    private val store: SessionStore,
    private val localBooks: LocalEpubRepository? = null,
    private val responseCache: MemoryResponseCache,
) {

    private companion object {
        /**
         * 5 minutes, or 300,000 ms.
         */
        private const val ASSET_CACHE_TTL_MS = 5 * 60 * 1_000L
        private const val PROGRESS_CACHE_TTL_MS = 30 * 1_000L
    }

    suspend fun bookAsset(bookId: String, source: String): ByteArray? {
        if (bookId.startsWith("local:")) {
            val prefix = "local-asset:$bookId:"
            // A local source must name this same bookId, so another book's asset yields null.
            if (!source.startsWith(prefix)) return null
            val books = localBooks ?: return null
            return books.image(bookId, source.removePrefix(prefix))
        }
        val path = when {
            source.startsWith("/api/ireader/v1/") -> source.removePrefix("/api/ireader/v1")
            // For example, "/api/v1/publications/b1/assets/a1" becomes
            // "/publications/b1/assets/a1".
            source.startsWith("/api/v1/") -> source.removePrefix("/api/v1")
            else -> return null
        }
        // Only assets that belong to this publication are fetched.
        val allowedAssetPath = Regex("""^/publications/${Regex.escape(bookId)}/(?:versions/[A-Za-z0-9_-]+/)?assets/[A-Za-z0-9_-]+$""")
        if (!allowedAssetPath.matches(path)) return null
        // The key includes the auth base URL, so assets from different servers never share an
        // entry.
        return responseCache.getOrLoad("asset|${authBaseUrl()}|$path", ttlMs = ASSET_CACHE_TTL_MS) {
            var token = store.get("idToken") ?: refreshToken()
            var response = sendReader(path, HttpMethod.Get, null, token)
            // Retries once with a refreshed token, and only when a refresh token is stored; a
            // second 401 goes to ensureSuccess.
            if (response.status.value == 401 && !store.get("refreshToken").isNullOrBlank()) {
                token = refreshToken()
                response = sendReader(path, HttpMethod.Get, null, token)
            }
            // An empty array is cached for a missing asset and reported as null.
            if (response.status.value == 404) return@getOrLoad ByteArray(0)
            ensureSuccess(response)
            response.bodyAsBytes()
        }.takeIf { it.isNotEmpty() }
    }

    suspend fun bookProgress(id: String): BookProgress? {
        if (id.startsWith("local:")) return localBooks?.progress(id)
        val path = "/me/progress/${id.encodeURLParameter()}"
        val body = if (HttpMethod.Get == HttpMethod.Get) {
            responseCache.getOrLoad(cacheKey("ireader", path), ttlMs = PROGRESS_CACHE_TTL_MS) {
                val text = readerResponse(path, HttpMethod.Get, null)
                // Decoding here makes an unparseable body throw inside the loader; the raw text is
                // still what is returned, and it is decoded again below.
                wireJson.decodeFromString<BookProgress?>(text)
                text
            }
        } else {
            readerResponse(path, HttpMethod.Get, null).also {
                responseCache.invalidateUserData()
            }
        }
        return wireJson.decodeFromString<BookProgress?>(body)
    }
}
