/*
 * Streams an HTTP response body into a podcast audio writer taken from the blob store. Each write
 * reports the bytes written so far, together with the Content-Length total, or null when that
 * header is missing or invalid. The writer is committed only after a complete, non-empty read; any
 * failure, including cancellation, aborts it and rethrows.
 */
package com.cyvilio.galnerel.data

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun PodcastRepository.writeEpisodeResponse(
    response: HttpResponse,
    onProgress: (Long, Long?) -> Unit,
    episode: PodcastEpisode,
) {
    if (!response.status.isSuccess()) {
        error("Episode download returned HTTP ${response.status.value}")
    }
    val totalBytes = response.headers["Content-Length"]?.toLongOrNull()?.takeIf { it >= 0L }
    onProgress(0L, totalBytes)

    val channel = response.bodyAsChannel()
    val buffer = ByteArray(64 * 1024)
    val writer = blobs.openPodcastAudioWriter(audioKey(episode.id), episode)

    var totalBytesRead = 0L
    try {
        while (true) {
            val bytesRead = channel.readAvailable(buffer)
            // readAvailable returns -1 at the end of the stream; 0 means no bytes arrived on this
            // call, so the loop reads again.
            if (bytesRead < 0) break
            if (bytesRead == 0) continue
            writer.write(buffer, bytesRead)
            totalBytesRead += bytesRead
            onProgress(totalBytesRead, totalBytes)
        }

        require(totalBytesRead > 0L) { "Episode audio is empty." }
        writer.commit()
    } catch (throwable: Throwable) {
        // Discard the partial file even if the download was cancelled.
        withContext(NonCancellable) { writer.abort() }
        throw throwable
    }
}
