/*
 * Counts of cached images and their total size in bytes.
 */
package com.cyvilio.galnerel.data

data class ImageCacheInfo(
    val imageCount: Int,
    val bytes: Long,
)
