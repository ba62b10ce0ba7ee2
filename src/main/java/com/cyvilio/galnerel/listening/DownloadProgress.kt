/*
 * Bytes received so far in a download, plus an optional total size.
 */
package com.cyvilio.galnerel.listening

data class DownloadProgress(
    val receivedBytes: Long,
    val totalBytes: Long?,
)
