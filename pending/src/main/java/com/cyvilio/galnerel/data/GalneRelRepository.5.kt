package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.StoryDetail
import com.cyvilio.galnerel.model.TodayResponse
import com.cyvilio.galnerel.model.WordOfDayResponse
import io.ktor.http.HttpMethod
import kotlinx.serialization.encodeToString

class GalneRelRepository {
    private val responseCache = MemoryResponseCache()

    suspend fun wordOfDay(): WordOfDayResponse {
        val method = HttpMethod.Get
        val responseText =
            apiResponse("/vocabulary/word-of-day", method, null, authorized = false, requestTimeoutMillis = null)
        if (method != HttpMethod.Get) responseCache.invalidateUserData()
        return wireJson.decodeFromString(WordOfDayResponse.serializer(), responseText)
    }

    suspend fun nextStory(revisionId: String): TodayResponse {
        val method = HttpMethod.Post
        val path = "/me/vocabulary/today/next"
        // The body is the JSON object {"revisionId": "<revisionId>"}.
        val json = wireJson.encodeToString(mapOf("revisionId" to revisionId))
        val responseText =
            if (method == HttpMethod.Get) {
                responseCache.getOrLoad(
                    key = cacheKey("galnerel-user", path),
                    forceRefresh = false,
                    ttlMillis = UserTtl,
                ) {
                    // The reply is decoded once so that only parseable replies are cached.
                    apiResponse(path, method, json, authorized = true, requestTimeoutMillis = null)
                        .also { wireJson.decodeFromString(TodayResponse.serializer(), it) }
                }
            } else {
                apiResponse(path, method, json, authorized = true, requestTimeoutMillis = null)
            }
        // Non-GET calls such as this POST clear cached user data through invalidateUserData.
        if (method != HttpMethod.Get) responseCache.invalidateUserData()
        return wireJson.decodeFromString(TodayResponse.serializer(), responseText)
    }

    suspend fun story(
        id: String,
        revisionId: String? = null,
    ): StoryDetail {
        // For example, id "u1" with revisionId "r2" gives "/vocabulary/units/u1/revisions/r2", and
        // without a revision "/vocabulary/units/u1".
        val path =
            revisionId?.let {
                "/vocabulary/units/$id/revisions/$it"
            } ?: "/vocabulary/units/$id"
        // A revision-specific story is requested with authorization and cached under the user
        // namespace; the plain unit path is public.
        val authorized = revisionId != null
        val method = HttpMethod.Get
        val responseText =
            if (method == HttpMethod.Get) {
                responseCache.getOrLoad(
                    key = cacheKey(if (authorized) "galnerel-user" else "galnerel-public", path),
                    forceRefresh = !authorized,
                    ttlMillis = if (authorized) UserTtl else PublicTtl,
                ) {
                    // The reply is decoded once so that only parseable replies are cached.
                    apiResponse(path, method, null, authorized, null)
                        .also { wireJson.decodeFromString(StoryDetail.serializer(), it) }
                }
            } else {
                apiResponse(path, method, null, authorized, null)
            }
        if (method != HttpMethod.Get) responseCache.invalidateUserData()
        return wireJson.decodeFromString(StoryDetail.serializer(), responseText)
    }

    private companion object {
        /**
         * 300,000 ms, which is five minutes; UserTtl is 30,000 ms, which is thirty seconds.
         */
        private const val PublicTtl = 5 * 60 * 1000L
        private const val UserTtl = 30 * 1000L
    }
}
