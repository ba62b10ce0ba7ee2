package com.cyvilio.galnerel.data

import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject

class GalneRelRepository(
    private val store: SessionStore,
    internal val client: HttpClient,
    private val deviceTimeZoneId: () -> String,
    private val responseCache: MemoryResponseCache
) {
    private companion object

    // Signs in again with the given credentials, checks the user on the auth server,
    // deletes the vocabulary and then the account, and finally clears the local session.
    suspend fun deleteAccount(email: String, password: String) {
        // A blank password is rejected before any network call, so no sign-in is attempted.
        if (password.isBlank()) throw IllegalArgumentException("Enter your current password.")
        authenticate("sign-in", wireJson.encodeToString(PasswordRequest.serializer(), PasswordRequest(email, password)))
        bootstrap()
        val meResponse = client.request(authBaseUrl() + "/me") {
            this.method = HttpMethod.Get
            headers.append("X-Device-Local-Time", localTime())
            headers.append("X-Study-Timezone", deviceTimeZoneId())
            headers.append("Authorization", "Bearer ${store.get("idToken")}")
        }
        if (meResponse.status.value != 401) {
            ensureSuccess(meResponse)
        } else {
            // An unauthorized /me is followed by a bootstrap request on the auth server.
            val bootstrapResponse = client.request(authBaseUrl() + "/auth/bootstrap") {
                this.method = HttpMethod.Post
                headers.append("X-Device-Local-Time", localTime())
                headers.append("X-Study-Timezone", deviceTimeZoneId())
                headers.append("Authorization", "Bearer ${store.get("idToken")}")
            }
            ensureSuccess(bootstrapResponse)
        }
        val vocabularyMethod = HttpMethod.Delete
        val vocabularyResponse = if (vocabularyMethod == HttpMethod.Get) {
            responseCache.getOrLoad(cacheKey("galnerel-user", "/me/vocabulary"), false, 30000L) {
                val response = apiResponse("/me/vocabulary", vocabularyMethod, null, true, null)
                wireJson.decodeFromString<JsonObject>(response)
                response
            }
        } else {
            // A non-GET call changes server data, so cached user responses are dropped rather than
            // reused.
            apiResponse("/me/vocabulary", vocabularyMethod, null, true, null).also {
                if (vocabularyMethod != HttpMethod.Get) responseCache.invalidateUserData()
            }
        }
        // Decoding as a JSON object makes a reply that is not an object throw here, before the
        // account is deleted.
        wireJson.decodeFromString<JsonObject>(vocabularyResponse)
        // This runs only after the vocabulary call returned, so a failure there leaves the account
        // in place.
        val deleteResponse = client.request(authBaseUrl() + "/me") {
            this.method = HttpMethod.Delete
            headers.append("X-Device-Local-Time", localTime())
            headers.append("X-Study-Timezone", deviceTimeZoneId())
            headers.append("Authorization", "Bearer ${store.get("idToken")}")
        }
        ensureSuccess(deleteResponse)
        // The local session is cleared only when every request above succeeded; any exception
        // leaves the tokens stored.
        signOut()
    }

    /**
     * Clears the response cache, both tokens and the cached user and settings locally; no server
     * request is made.
     */
    fun signOut() {
        responseCache.clear()
        store.put("refreshToken", null)
        store.put("idToken", null)
        store.put("cachedGalneRelUser", null)
        store.put("cachedGalneRelSettings", null)
    }
}
