package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.BootstrapUser
import com.cyvilio.galnerel.model.CatalogResponse
import com.cyvilio.galnerel.model.TodayResponse
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// The bootstrap, catalog and today calls: each loads a JSON response (through the response
// cache for GET requests), decodes it, and returns the result.
class GalneRelRepository(
    private val store: SessionStore,
    private val responseCache: MemoryResponseCache,
) {
    private companion object

    suspend fun bootstrap(): BootstrapUser {
        val raw = apiResponse("/auth/bootstrap", HttpMethod.Post, null, true, null)
        // A non-GET request may change user data, so cached user responses are dropped.
        responseCache.invalidateUserData()
        // The cache is cleared before decoding, so a malformed body still leaves it cleared.
        val user = wireJson.decodeFromString<BootstrapUser>(raw)
        store.put(
            "cachedGalneRelUser",
            wireJson.encodeToString(user)
        )
        return user
    }

    suspend fun catalog(level: String? = null, cursor: String? = null): CatalogResponse {
        val query = listOfNotNull(
            level?.let { "level=${it.encodeURLParameter()}" },
            cursor?.let { "cursor=${it.encodeURLParameter()}" },
        ).joinToString("&")
        // With both arguments null, the path has no "?"; level "a b" alone gives
        // "/vocabulary/units?level=a%20b".
        val path = "/vocabulary/units${if (query.isEmpty()) "" else "?$query"}"
        // The key includes the full path with its query, so each level and cursor pair is cached
        // separately.
        val raw = responseCache.getOrLoad(cacheKey("galnerel-public", path), true, 300_000L) {
            // Decode inside the loader so a malformed body fails the load.
            apiResponse(path, HttpMethod.Get, null, false, null)
                .also { wireJson.decodeFromString<CatalogResponse>(it) }
        }
        // The cache holds the raw string, so a cached hit is decoded again here.
        return wireJson.decodeFromString(raw)
    }

    suspend fun today(): TodayResponse {
        val raw = responseCache.getOrLoad(cacheKey("galnerel-user", "/me/vocabulary/today"), false, 30_000L) {
            // Decode inside the loader so a malformed body fails the load.
            apiResponse("/me/vocabulary/today", HttpMethod.Get, null, true, null)
                .also { wireJson.decodeFromString<TodayResponse>(it) }
        }
        return wireJson.decodeFromString(raw)
    }

}
