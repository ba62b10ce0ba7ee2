package com.cyvilio.galnerel.data

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

class GalneRelRepository internal constructor(
    private val store: SessionStore,
    private val deviceTimeZoneId: () -> String,
    private val responseCache: MemoryResponseCache = MemoryResponseCache()
) {
    private companion object
    private suspend inline fun <reified T> api(
        path: String,
        method: HttpMethod = HttpMethod.Get,
        payload: String? = null,
        authorized: Boolean = true,
        requestTimeoutMillis: Long? = null,
        cacheGet: Boolean = true
    ): T {
        val body = if (method == HttpMethod.Get && cacheGet) {
            responseCache.getOrLoad(
                cacheKey(if (authorized) "galnerel-user" else "galnerel-public", path),
                !authorized,
                if (authorized) 30_000L else 300_000L
            ) { apiResponse(path, method, payload, authorized, requestTimeoutMillis) }
        } else {
            apiResponse(path, method, payload, authorized, requestTimeoutMillis).also {
                if (method != HttpMethod.Get) responseCache.invalidateUserData()
            }
        }
        return wireJson.decodeFromString(body)
    }

    private fun cacheKey(service: String, path: String): String {
        return listOf(
            service,
            connection().apiBaseUrl,
            deviceTimeZoneId(),
            localTime().substringBefore('T'),
            path
        ).joinToString("|")
    }

    private suspend fun apiResponse(
        path: String,
        method: HttpMethod,
        payload: String?,
        authorized: Boolean,
        requestTimeoutMillis: Long?
    ): String {
        val token = if (authorized) {
            store.get("idToken") ?: run {
                if (store.get("refreshToken").isNullOrBlank()) throw ApiFailure(401, "Sign in to continue")
                refreshToken()
            }
        } else {
            null
        }
        var response = send(path, method, payload, token, requestTimeoutMillis)

        // Retry once with a refreshed token when the server rejects the current one.
        if (authorized && response.status.value == 401) {
            val refresh = store.get("refreshToken")
                .takeIf { !it.isNullOrBlank() }
            if (refresh != null) {
                val refreshed = refreshToken()
                response = send(path, method, payload, refreshed, requestTimeoutMillis)
            }
        }

        ensureSuccess(response)
        return response.bodyAsText()
    }

    private suspend fun ensureSuccess(response: HttpResponse) {
        if (response.status.isSuccess()) return
        val error = runCatching {
            wireJson.parseToJsonElement(response.bodyAsText()) as? JsonObject
        }.getOrNull()
        val code = error?.get("code")?.toString()?.trim('"')
        val message = error?.get("message")?.toString()?.trim('"')
            ?: when (code) {
                "TOKEN_EXPIRED", "INVALID_REFRESH_TOKEN", "USER_NOT_FOUND" -> "Your session expired. Sign in again."
                "INVALID_LOGIN_CREDENTIALS", "EMAIL_NOT_FOUND", "INVALID_PASSWORD" -> "Email or password is incorrect."
                "OPERATION_NOT_ALLOWED" -> "Email and password sign-in is disabled for this service."
                "WEAK_PASSWORD" -> "Choose a stronger password."
                "EMAIL_EXISTS" -> "This email already has an account. Sign in instead."
                "TOO_MANY_ATTEMPTS_TRY_LATER" -> "Too many attempts. Try again later."
                else -> "Request failed (${response.status.value})"
            }
        throw ApiFailure(response.status.value, message)
    }
}
