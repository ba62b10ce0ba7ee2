package com.cyvilio.galnerel.data

/**
 * When enabled is false, ImageCacheRepository never calls get or put.
 */
interface ImageFileCache {
    val enabled: Boolean
    suspend fun get(key: String): ByteArray?
    suspend fun put(key: String, bytes: ByteArray)
    suspend fun info(): ImageCacheInfo
    suspend fun clear()
}
