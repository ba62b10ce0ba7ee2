package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.PaypalCheckout
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject

class GalneRelRepository(
    private val localBooks: LocalEpubRepository?,
    private val responseCache: MemoryResponseCache,
) {
    private companion object

    suspend fun createPaypalCheckout(
        planId: String,
        externalToken: String,
    ): PaypalCheckout {
        val path = "/me/billing/paypal/checkout"
        val method = HttpMethod.Post
        // The external token is sent in the JSON body, not the path.
        val body = wireJson.encodeToString(
            mapOf("planId" to planId, "playExternalTransactionToken" to externalToken),
        )
        // GET responses are cached after checking they parse; other methods invalidate cached user data.
        val response = if (method == HttpMethod.Get) responseCache.getOrLoad(cacheKey("galnerel-user", path), false, 30000L) {
            apiResponse(path, method, body, true, null).also { wireJson.decodeFromString<PaypalCheckout>(it) }
        } else {
            apiResponse(path, method, body, true, null).also { responseCache.invalidateUserData() }
        }
        // A body that does not match PaypalCheckout throws here, after cached user data was
        // already invalidated.
        return wireJson.decodeFromString(response)
    }

    suspend fun addBookmark(id: String) {
        if (id.startsWith("local:")) {
            // Ids prefixed "local:" never reach the server; a null localBooks makes requireNotNull
            // throw IllegalArgumentException.
            requireNotNull(localBooks).setInMyReading(id, true)
            return
        }
        val path = "/me/bookshelf"
        val method = HttpMethod.Post
        val body = wireJson.encodeToString(mapOf("publicationId" to id))
        val response = if (method == HttpMethod.Get) responseCache.getOrLoad(cacheKey("ireader", path), false, 30000L) {
            readerResponse(path, method, body).also { wireJson.decodeFromString<JsonObject>(it) }
        } else {
            readerResponse(path, method, body).also { responseCache.invalidateUserData() }
        }
        // The result is discarded; decoding only makes a body that is not a JSON object fail the
        // call with an exception.
        wireJson.decodeFromString<JsonObject>(response)
    }

    suspend fun removeBookmark(id: String) {
        if (id.startsWith("local:")) {
            requireNotNull(localBooks).setInMyReading(id, false)
            return
        }
        // The id is percent-encoded so it stays a single path segment; for example "a/b" becomes
        // "a%2Fb".
        val path = "/me/bookshelf/${id.encodeURLParameter()}"
        val method = HttpMethod.Delete
        val response = if (method == HttpMethod.Get) responseCache.getOrLoad(cacheKey("ireader", path), false, 30000L) {
            readerResponse(path, method, null).also { wireJson.decodeFromString<JsonObject>(it) }
        } else {
            readerResponse(path, method, null).also { responseCache.invalidateUserData() }
        }
        wireJson.decodeFromString<JsonObject>(response)
    }

}
