/*
 * Builds a LocalBookBlobStore that keeps each book's text as a UTF-8 JSON file under the app's
 * private files directory, one file per ID. Text reads and writes run on the IO dispatcher through
 * AtomicFile, so a failed write leaves the earlier file as it was. Podcast audio calls go
 * unchanged to a PublicPodcastAudioFiles helper built from the application context and the hosting
 * activity. The store survives recomposition.
 */
package com.cyvilio.galnerel

import android.app.Activity
import android.content.ContextWrapper
import android.util.AtomicFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.cyvilio.galnerel.data.LocalBookBlobStore
import com.cyvilio.galnerel.data.PodcastAudioWriter
import com.cyvilio.galnerel.data.PodcastEpisode
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.OutputStreamWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberLocalBookBlobStore(): LocalBookBlobStore {
    val applicationContext = LocalContext.current.applicationContext
    // Walk the wrapper chain to find the hosting activity, if any.
    val host = generateSequence(LocalContext.current) { context ->
        (context as? ContextWrapper)?.baseContext
    }.filterIsInstance<Activity>().firstOrNull()
    // The store is keyed on both values, so a new hosting activity yields a fresh store and a
    // fresh podcast helper.
    return remember(applicationContext, host) {
        object : LocalBookBlobStore {
            private val directory = File(applicationContext.filesDir, "galnerel-epubs")
            private val podcastAudio = PublicPodcastAudioFiles(applicationContext, host, this)

            private fun file(id: String): AtomicFile {
                // Only lowercase letters, digits, colons and hyphens pass, so an ID cannot hold a
                // path separator; any other ID throws IllegalArgumentException.
                require(Regex("[a-z0-9:-]+").matches(id)) { "Invalid local book ID" }
                check(directory.isDirectory || directory.mkdirs()) { "Cannot create local book directory" }
                // Colons become hyphens, so the ID "book:42" is stored as "book-42.json".
                return AtomicFile(File(directory, "${id.replace(':', '-')}.json"))
            }

            override suspend fun get(id: String): String? = withContext(Dispatchers.IO) {
                try {
                    file(id).openRead().bufferedReader().use(BufferedReader::readText)
                } catch (_: FileNotFoundException) {
                    null
                }
            }

            override suspend fun put(id: String, value: String) = withContext(Dispatchers.IO) {
                val destination = file(id)
                val output = destination.startWrite()
                try {
                    OutputStreamWriter(output, Charsets.UTF_8).also { writer ->
                        writer.write(value)
                        // Flushing pushes the encoder's buffered bytes into the stream before
                        // finishWrite syncs, closes and commits it.
                        writer.flush()
                    }
                    destination.finishWrite(output)
                } catch (error: Throwable) {
                    // Discards the partial write and rethrows, so any file from an earlier put
                    // stays unchanged.
                    destination.failWrite(output)
                    throw error
                }
            }

            /**
             * Deleting an absent file is not an error, and the Boolean result is dropped to return
             * Unit.
             */
            override suspend fun remove(id: String) = withContext(Dispatchers.IO) { file(id).delete(); Unit }

            override suspend fun ensurePodcastAudioWriteAccess() =
                podcastAudio.ensureWriteAccess()

            override suspend fun putPodcastAudio(id: String, episode: PodcastEpisode, bytes: ByteArray) =
                podcastAudio.put(id, episode, bytes)

            override suspend fun openPodcastAudioWriter(id: String, episode: PodcastEpisode): PodcastAudioWriter =
                podcastAudio.openWriter(id, episode)

            override suspend fun getPodcastAudio(id: String, episode: PodcastEpisode?): ByteArray? =
                podcastAudio.get(id, episode)

            override suspend fun getPodcastAudioLocation(id: String, episode: PodcastEpisode?): String? =
                podcastAudio.location(id, episode)

            override suspend fun removePodcastAudio(id: String) =
                podcastAudio.remove(id)
        }
    }
}
