package com.cyvilio.galnerel.data

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class GalneRelRepository(
    private val store: SessionStore,
    internal val client: HttpClient,
    private val deviceTimeZoneId: () -> String,
    private val responseCache: MemoryResponseCache,
) {
    private suspend fun refreshToken(): String {
        val refreshToken = store.get("refreshToken") ?: throw ApiFailure(401, "Sign in again")
        val response = client.post("${authBaseUrl()}/auth/refresh") {
            headers.append("X-Device-Local-Time", localTime())
            headers.append("X-Study-Timezone", deviceTimeZoneId())
            contentType(ContentType.Application.Json)
            setBody(wireJson.encodeToString(RefreshRequest.serializer(), RefreshRequest(refreshToken)))
        }
        if (!response.status.isSuccess()) {
            when (response.status.value) {
                in 400..403 -> {
                    // Only a 400..403 rejection clears the session; any other failure
                    // goes through ensureSuccess.
                    signOut()
                    throw ApiFailure(401, "Session expired. Sign in again")
                }
                else -> ensureSuccess(response)
            }
        }
        val refreshResponse = wireJson.decodeFromString(RefreshTokens.serializer(), response.bodyAsText())
        // Both tokens from the refresh response replace the stored ones before the new id token is
        // returned.
        store.put("refreshToken", refreshResponse.refresh_token)
        store.put("idToken", refreshResponse.id_token)
        return refreshResponse.id_token
    }

    private suspend fun send(path: String, method: HttpMethod, payload: String?, token: String?, requestTimeoutMillis: Long? = null): HttpResponse =
        client.request("${connection().apiBaseUrl.trimEnd('/')}$path") {
            this.method = method
            // Without a value the client's default timeouts apply; with one, the request and
            // socket timeouts both get it.
            requestTimeoutMillis?.let {
                timeout {
                    this.requestTimeoutMillis = it
                    socketTimeoutMillis = it
                }
            }
            if (token != null) headers.append("Authorization", "Bearer $token")
            headers.append("X-Device-Local-Time", localTime())
            headers.append("X-Study-Timezone", deviceTimeZoneId())
            headers.append("X-GalneRel-Explanation-Format", "bilingual")
            if (payload != null) {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
        }

    /**
     * Reader calls go to authBaseUrl and always carry a token, unlike send.
     */
    private suspend fun sendReader(path: String, method: HttpMethod, payload: String?, tokenValue: String): HttpResponse =
        client.request("${authBaseUrl()}$path") {
            this.method = method
            headers.append("Authorization", "Bearer $tokenValue")
            headers.append("X-Device-Local-Time", localTime())
            headers.append("X-Study-Timezone", deviceTimeZoneId())
            if (payload != null) {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
        }

    private suspend inline fun <reified T> readerApi(path: String, method: HttpMethod = HttpMethod.Get, payload: String? = null): T {
        val body = if (method == HttpMethod.Get) {
            // GET bodies are reused for up to 30_000 ms under a key built from the path.
            responseCache.getOrLoad(cacheKey("ireader", path), false, 30_000L) {
                readerResponse(path, method, payload)
            }
        } else {
            // The cache is cleared only after readerResponse returns, so a request that throws
            // leaves cached entries in place.
            val response = readerResponse(path, method, payload)
            // A mutation clears the whole in-memory cache instead of tracking
            // which keys may have changed.
            responseCache.invalidateUserData()
            response
        }
        return wireJson.decodeFromString<T>(body)
    }

    internal suspend fun readerResponse(path: String, method: HttpMethod, payload: String?): String {
        // The stored id token is tried first; a refresh happens up front only when none is stored,
        // and fails with 401 if no refresh token exists either.
        var token = store.get("idToken") ?: refreshToken()
        var response = sendReader(path, method, payload, token)
        // On 401, refresh the id token once and retry when a refresh token is available.
        if (response.status.value == 401 && !store.get("refreshToken").isNullOrBlank()) {
            token = refreshToken()
            response = sendReader(path, method, payload, token)
        }
        ensureSuccess(response)
        return response.bodyAsText()
    }

    private companion object
}
