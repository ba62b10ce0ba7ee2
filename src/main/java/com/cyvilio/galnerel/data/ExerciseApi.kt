package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.ExerciseResponse
import io.ktor.http.HttpMethod

/**
 * Calls the API at [path], checks that the body decodes as an [ExerciseResponse] and returns the raw body.
 */
suspend fun GalneRelRepository.exerciseApi(
    path: String,
    method: HttpMethod,
    payload: String?,
    authorized: Boolean = false,
    requestTimeoutMillis: Long? = null,
): String {
    val body = apiResponse(path, method, payload, authorized, requestTimeoutMillis)
    // The decoded value is discarded; decoding only makes a body that isn't an ExerciseResponse
    // throw here.
    wireJson.decodeFromString(ExerciseResponse.serializer(), body)
    return body
}
