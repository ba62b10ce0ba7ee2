package com.cyvilio.galnerel.data

import io.ktor.http.HttpMethod
import kotlinx.serialization.serializer

/**
 * Calls the API at [path] and checks that the body decodes as [T], then returns the raw body.
 */
suspend inline fun <reified T> GalneRelRepository.api(
    path: String,
    method: HttpMethod,
    payload: String?,
    authorized: Boolean,
    requestTimeoutMillis: Long? = null,
): String = apiResponse(path, method, payload, authorized, requestTimeoutMillis).also { body ->
    wireJson.decodeFromString(wireJson.serializersModule.serializer<T>(), body)
}
