package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.LibraryBook
import com.cyvilio.galnerel.model.LibraryResponse
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException

class GalneRelRepository(
    private val localBooks: LocalEpubRepository? = null,
) {
    private val responseCache = MemoryResponseCache()

    private companion object

    // Reads the user's library with a cached request, retries once after setting up the
    // reader account, and falls back to the local books when the request fails.
    suspend fun library(): LibraryResponse {
        val localLibraryBooks = localBooks?.books().orEmpty()
        val response = try {
            try {
                val body = responseCache.getOrLoad(cacheKey("galnerel-user", "/me/library"), false, 30_000L) {
                    // Decoding inside the loader makes an unparseable body fail the load itself,
                    // not just the decode after it.
                    apiResponse(
                        "/me/library",
                        HttpMethod.Get,
                        null,
                        true,
                        null,
                    ).also { wireJson.decodeFromString(LibraryResponse.serializer(), it) }
                }
                wireJson.decodeFromString(LibraryResponse.serializer(), body)
            } catch (error: ApiFailure) {
                // Only this exact status and message trigger setup and a retry; any other failure,
                // including one from the retry, goes to the outer fallback.
                if (error.status == 409 && error.message == "Set up your iReader account first") {
                    prepareReaderAccount()
                    val body = responseCache.getOrLoad(cacheKey("galnerel-user", "/me/library"), false, 30_000L) {
                        apiResponse(
                            "/me/library",
                            HttpMethod.Get,
                            null,
                            true,
                            null,
                        ).also { wireJson.decodeFromString(LibraryResponse.serializer(), it) }
                    }
                    wireJson.decodeFromString(LibraryResponse.serializer(), body)
                } else {
                    throw error
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the Throwable fallback below never turns a cancelled
            // call into a local-only library.
            throw error
        } catch (error: Throwable) {
            // With no local books, the original error surfaces instead of an empty library.
            if (localLibraryBooks.isEmpty()) {
                throw error
            }
            return LibraryResponse(books = localLibraryBooks)
        }
        // Server covers point at the cover endpoint with the URL-encoded id; local books are
        // appended unchanged after them.
        return response.copy(
            books = response.books
                .map { book -> book.copy(coverUrl = "${authBaseUrl()}/publications/${book.id.encodeURLParameter()}/cover") }
                + localLibraryBooks,
        )
    }

    suspend fun importLocalEpub(fileName: String, bytes: ByteArray): LibraryBook {
        val importer = localBooks
            ?: throw IllegalArgumentException("Local EPUB storage is unavailable.")
        return importer.import(fileName, bytes)
    }
}
