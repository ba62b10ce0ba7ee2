package com.cyvilio.galnerel.data

import io.ktor.http.HttpMethod
import kotlinx.serialization.serializer

/**
 * Calls the reader endpoint at [path] and checks that the body decodes as [T], then returns the raw body.
 */
suspend inline fun <reified T> GalneRelRepository.readerApi(
    path: String,
    method: HttpMethod,
    payload: String?,
): String = readerResponse(path, method, payload).also { body ->
    wireJson.decodeFromString(wireJson.serializersModule.serializer<T>(), body)
}
