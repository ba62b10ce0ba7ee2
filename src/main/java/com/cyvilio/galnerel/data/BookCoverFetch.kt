package com.cyvilio.galnerel.data

import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.encodeURLParameter

/**
 * Downloads the cover image of a publication as raw bytes. A 404 means there is no cover and
 * yields an empty array; any other failure is raised by `ensureSuccess`.
 */
suspend fun GalneRelRepository.fetchBookCover(id: String): ByteArray {
    // Encoding keeps the id within a single path segment.
    val response = client.request("${authBaseUrl()}/publications/${id.encodeURLParameter()}/cover")
    // Must come before ensureSuccess, so a 404 returns an empty array without reaching it.
    if (response.status.value == 404) return ByteArray(0)
    ensureSuccess(response)
    return response.bodyAsBytes()
}
