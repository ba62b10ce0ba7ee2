package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.AttemptRequest
import com.cyvilio.galnerel.model.AttemptResult
import com.cyvilio.galnerel.model.ExerciseResponse
import com.cyvilio.galnerel.model.WordDetails
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter

/**
 * Loads vocabulary data through apiResponse and drops cached user responses after any non-GET
 * request.
 */
class GalneRelRepository(
    private val responseCache: MemoryResponseCache,
) {
    suspend fun wordDetails(senseId: String, senseRevisionId: String, translationLanguage: String): WordDetails {
        // The revision and language values are URL-encoded so reserved characters cannot split or
        // add query parameters. The full path, query included, is the cache key, so each revision
        // and language pair is cached separately.
        val path = "/vocabulary/senses/$senseId/details?senseRevisionId=${senseRevisionId.encodeURLParameter()}&translationLanguage=${translationLanguage.encodeURLParameter()}"
        val method = HttpMethod.Get
        // Word details use the longer asset timeout of 120 000 ms, two minutes, while the other
        // calls here pass null.
        val requestTimeoutMillis: Long? = AssetRequestTimeoutMillis
        if (method == HttpMethod.Get) {
            val body = responseCache.getOrLoad(cacheKey("galnerel-user", path), false, 30_000L) {
                // Decoded once here so that only a parsable body ends up in the cache.
                apiResponse(path, method, null, true, requestTimeoutMillis).also {
                    wireJson.decodeFromString(WordDetails.serializer(), it)
                }
            }
            // The cache holds the raw body, so every call decodes it again, whether it was a hit
            // or a miss.
            return wireJson.decodeFromString(WordDetails.serializer(), body)
        }
        val body = apiResponse(path, method, null, true, requestTimeoutMillis)
        if (method != HttpMethod.Get) {
            responseCache.invalidateUserData()
        }
        return wireJson.decodeFromString(WordDetails.serializer(), body)
    }

    suspend fun exercise(id: String, revisionId: String): ExerciseResponse {
        val path = "/vocabulary/units/$id/exercise?revisionId=${revisionId.encodeURLParameter()}"
        val method = HttpMethod.Get
        // Exercises are always fetched fresh, bypassing the response cache.
        val body = apiResponse(path, method, null, true, null)
        if (method != HttpMethod.Get) {
            responseCache.invalidateUserData()
        }
        return wireJson.decodeFromString(ExerciseResponse.serializer(), body)
    }

    suspend fun submitAttempt(exerciseId: String, request: AttemptRequest): AttemptResult {
        val path = "/vocabulary/exercises/$exerciseId/attempts"
        val method = HttpMethod.Post
        // The attempt is serialized once, before the request, and sent as the POST body.
        val payload = wireJson.encodeToString(AttemptRequest.serializer(), request)
        if (method == HttpMethod.Get) {
            val body = responseCache.getOrLoad(cacheKey("galnerel-user", path), false, 30_000L) {
                apiResponse(path, method, payload, true, null).also {
                    wireJson.decodeFromString(AttemptResult.serializer(), it)
                }
            }
            return wireJson.decodeFromString(AttemptResult.serializer(), body)
        }
        val body = apiResponse(path, method, payload, true, null)
        // A write may change user data, so cached user responses are dropped.
        if (method != HttpMethod.Get) {
            responseCache.invalidateUserData()
        }
        return wireJson.decodeFromString(AttemptResult.serializer(), body)
    }

    private companion object {
        const val AssetRequestTimeoutMillis = 120_000L
    }
}
