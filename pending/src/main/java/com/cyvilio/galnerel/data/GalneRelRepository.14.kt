package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.BookProgress
import com.cyvilio.galnerel.model.ReviewRequest
import com.cyvilio.galnerel.model.ReviewResult
import com.cyvilio.galnerel.model.UserSettings
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class GalneRelRepository(
    private val store: SessionStore,
    private val localBooks: LocalEpubRepository? = null,
    private val responseCache: MemoryResponseCache,
) {
    private companion object

    suspend fun saveBookProgress(id: String, versionId: String, chapterId: String, revision: Int, overallProgress: Double) {
        // Ids with the "local:" prefix never reach the network; this throws if the repository was
        // built without localBooks.
        if (id.startsWith("local:")) {
            // The local store keeps the next revision, so saving at revision 4 stores 5.
            requireNotNull(localBooks).saveProgress(id, BookProgress(chapterId, versionId, revision + 1))
            return
        }
        val path = "/me/progress/${id.encodeURLParameter()}"
        val method = HttpMethod.Put
        val payload = wireJson.encodeToString(
            SaveBookProgressRequest(
                versionId = versionId,
                chapterId = chapterId,
                overallProgress = overallProgress,
                expectedRevision = revision,
            ),
        )
        // GET responses are cached; any other method invalidates cached user data.
        val body = if (method == HttpMethod.Get) {
            responseCache.getOrLoad(cacheKey("ireader", path), false, 30_000L) {
                readerResponse(path, method, payload).also { wireJson.decodeFromString<JsonObject>(it) }
            }
        } else {
            // Invalidation runs only after the request returns; if readerResponse throws, cached
            // user data stays as it was.
            readerResponse(path, method, payload).also { responseCache.invalidateUserData() }
        }
        // The decoded object is discarded, so this only makes a response that is not a JSON object
        // throw.
        wireJson.decodeFromString<JsonObject>(body)
    }

    suspend fun submitReview(itemId: String, request: ReviewRequest): ReviewResult {
        val path = "/me/vocabulary/reviews/$itemId/attempts"
        val method = HttpMethod.Post
        val payload = wireJson.encodeToString(request)
        // GET responses are cached; any other method invalidates cached user data.
        val body = if (method == HttpMethod.Get) {
            responseCache.getOrLoad(cacheKey("galnerel-user", path), false, 30_000L) {
                apiResponse(path, method, payload, true, null).also { wireJson.decodeFromString<ReviewResult>(it) }
            }
        } else {
            apiResponse(path, method, payload, true, null)
        }
        if (method != HttpMethod.Get) {
            responseCache.invalidateUserData()
        }
        return wireJson.decodeFromString(body)
    }

    private fun rememberAppLanguage(settings: UserSettings) {
        // A missing key, a non-primitive value or a JSON null all fall back to "en".
        val language = (settings.display["appLanguage"] as? JsonPrimitive)?.contentOrNull ?: "en"
        store.put("appLanguage", language)
    }
}
