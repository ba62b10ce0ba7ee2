package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.HistoryResponse
import com.cyvilio.galnerel.model.ReviewQueue
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.json.JsonObject

class GalneRelRepository(
    private val responseCache: MemoryResponseCache,
) {
    private companion object

    suspend fun history(cursor: String?, limit: Int): HistoryResponse {
        val query = buildString {
            // Defaults are left out, so a null cursor with limit 20 gives the bare path; cursor
            // "x" with limit 50 gives "?cursor=x&limit=50".
            if (cursor != null || limit != 20) append('?')
            if (cursor != null) append("cursor=").append(cursor.encodeURLParameter())
            if (limit != 20) {
                if (cursor != null) append('&')
                append("limit=").append(limit)
            }
        }
        val path = "/me/vocabulary/history$query"
        // The path is the cache key, so each cursor and limit pair is cached apart for 30 seconds.
        val raw = responseCache.getOrLoad(
            cacheKey("galnerel-user", path),
            false,
            30_000L,
        ) {
            // Decode inside the loader so the body is checked before it is cached.
            apiResponse(path, HttpMethod.Get, null, true, null).also {
                wireJson.decodeFromString(HistoryResponse.serializer(), it)
            }
        }
        return wireJson.decodeFromString(HistoryResponse.serializer(), raw)
    }

    suspend fun reviews(): ReviewQueue {
        val path = "/me/vocabulary/reviews?limit=20"
        val raw = responseCache.getOrLoad(
            cacheKey("galnerel-user", path),
            false,
            30_000L,
        ) {
            // Decode inside the loader so the body is checked before it is cached.
            apiResponse(path, HttpMethod.Get, null, true, null).also {
                wireJson.decodeFromString(ReviewQueue.serializer(), it)
            }
        }
        return wireJson.decodeFromString(ReviewQueue.serializer(), raw)
    }

    suspend fun prepareReaderAccount() {
        val raw = readerResponse("/auth/bootstrap", HttpMethod.Post, null)
        // A non-GET call may change user data, so cached user responses are dropped.
        responseCache.invalidateUserData()
        // Invalidation runs first, so a body that is not a JSON object still clears the cache
        // before this throws.
        wireJson.decodeFromString(JsonObject.serializer(), raw)
    }

}
