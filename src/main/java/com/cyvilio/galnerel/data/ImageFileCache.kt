/*
 * Defines the storage contract that ImageCacheRepository drives, plus a mapping from key to
 * filename.
 */
package com.cyvilio.galnerel.data

interface ImageFileCache {
    val enabled: Boolean
    suspend fun get(key: String): ByteArray?
    suspend fun put(key: String, bytes: ByteArray)
    suspend fun info(): ImageCacheInfo
    suspend fun clear()
}

// 64-bit FNV-1a hash of the key, as 16 hex digits.
fun imageCacheFilename(key: String): String {
    var hash = 0xcbf29ce484222325uL
    key.encodeToByteArray().forEach { byte ->
        hash = hash xor byte.toUByte().toULong()
        hash *= 0x100000001b3uL
    }
    // toString(16) drops leading zeros, so padding keeps every name at 16 hex digits; for example,
    // 0xabc becomes 0000000000000abc.img.
    return "${hash.toString(16).padStart(16, '0')}.img"
}
