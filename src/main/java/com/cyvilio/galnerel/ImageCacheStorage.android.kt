/*
 * Keeps image bytes as files in a directory under the app's private files area, one file per key
 * named by imageCacheFilename. All disk work runs on the IO dispatcher, and reads and writes go
 * through AtomicFile so that a failed write leaves the earlier contents in place.
 */
package com.cyvilio.galnerel

import android.util.AtomicFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.cyvilio.galnerel.data.ImageCacheInfo
import com.cyvilio.galnerel.data.ImageFileCache
import com.cyvilio.galnerel.data.imageCacheFilename
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberImageFileCache(): ImageFileCache {
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so recompositions reuse the same cache object.
    return remember(context) {
        object : ImageFileCache {
            override val enabled: Boolean = true
            private val directory = File(context.filesDir, "galnerel-image-cache")

            override suspend fun get(key: String): ByteArray? = withContext(Dispatchers.IO) {
                try {
                    // A missing file means a cache miss and gives null; any other read error is
                    // thrown to the caller.
                    AtomicFile(file(key)).openRead().use { it.readBytes() }
                } catch (e: FileNotFoundException) {
                    null
                }
            }

            override suspend fun put(key: String, bytes: ByteArray) = withContext(Dispatchers.IO) {
                // The directory is made on the first put; checking isDirectory first keeps mkdirs
                // returning false for an existing directory from counting as failure.
                if (!directory.isDirectory && !directory.mkdirs()) error("Cannot create image cache directory")
                val file = AtomicFile(file(key))
                val output = file.startWrite()
                try {
                    output.write(bytes)
                    file.finishWrite(output)
                } catch (error: Throwable) {
                    // Drops the partial write before rethrowing, so readers still see the previous
                    // file.
                    file.failWrite(output)
                    throw error
                }
            }

            override suspend fun info(): ImageCacheInfo = withContext(Dispatchers.IO) {
                val entries = directory.listFiles()
                    ?.filter { it.isFile && it.extension == "img" }
                    .orEmpty()
                // Counts only files with the img extension and sums their sizes in bytes.
                ImageCacheInfo(entries.size, entries.sumOf { it.length() })
            }

            override suspend fun clear(): Unit = withContext(Dispatchers.IO) {
                directory.listFiles()
                    ?.filter { it.isFile }
                    ?.forEach { file -> if (!file.delete()) error("Cannot clear image cache") }
            }

            private fun file(key: String): File = File(directory, imageCacheFilename(key))
        }
    }
}
