package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.WordOfDayResponse
import io.ktor.http.HttpMethod

/**
 * Calls the API at [path], checks that the body decodes as a [WordOfDayResponse] and returns the raw body.
 */
suspend fun GalneRelRepository.wordOfDayApi(
    path: String,
    method: HttpMethod,
    payload: String?,
    authorized: Boolean = false,
    requestTimeoutMillis: Long? = null,
): String {
    val body = apiResponse(path, method, payload, authorized, requestTimeoutMillis)
    // Result unused: a body that doesn't decode as WordOfDayResponse throws here instead of being
    // returned.
    wireJson.decodeFromString(WordOfDayResponse.serializer(), body)
    return body
}
