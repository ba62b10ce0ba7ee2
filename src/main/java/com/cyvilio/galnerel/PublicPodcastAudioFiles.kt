/*
 * Saves downloaded podcast episode audio as public files in the Music/GalneRel folder and records
 * where each episode's audio was saved. openWriter streams the bytes either into a pending
 * MediaStore audio row (Android 10 and later) or into a hidden temporary file next to a free
 * target name (older versions). commit publishes the output, stores its location string in the
 * blob store under a prefixed key and removes any earlier copy, while abort discards unfinished
 * output. get and location read that recorded location and fall back to migrating older Base64
 * copies. ensureWriteAccess obtains the storage permission needed on older versions.
 */
package com.cyvilio.galnerel

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64InputStream
import com.cyvilio.galnerel.data.LocalBookBlobStore
import com.cyvilio.galnerel.data.PodcastAudioWriter
import com.cyvilio.galnerel.data.PodcastEpisode
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlin.io.encoding.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * activity may be null; it is used only to ask for the storage permission below Android 10.
 */
internal class PublicPodcastAudioFiles(
    private val context: Context,
    private val activity: Activity?,
    private val metadata: LocalBookBlobStore,
) {
    private val resolver: ContentResolver
        get() = context.contentResolver

    /**
     * The location is stored under its own prefixed key so it never collides with the legacy
     * Base64 blob, which is kept under the bare id.
     */
    private fun locationKey(id: String) = "podcast-location:$id"

    /**
     * Used only on the pre-Android 10 path and as the single allowed parent folder in
     * validatedPublicFile.
     */
    private val musicDirectory: File
        get() = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
            "GalneRel",
        )

    /**
     * Returns normally when access exists or the user grants it, and throws otherwise. On Android
     * 10 and later the MediaStore insert needs no permission, so it returns at once.
     */
    suspend fun ensureWriteAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return
        val granted = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) return
        // The permission prompt must run on the main thread. An activity that does not implement
        // PublicAudioPermissionHost counts as a refusal.
        if (withContext(Dispatchers.Main) {
                (activity as? PublicAudioPermissionHost)
                    ?.requestPublicAudioPermission() == true
            }
        ) return
        throw IllegalStateException(
            "Allow audio storage access to save episodes in Music/GalneRel.",
        )
    }

    /**
     * Writes the whole buffer in one call and then commits it. A failure in either step aborts the
     * writer under NonCancellable, so a cancelled coroutine still removes the partial file before
     * the error is rethrown.
     */
    suspend fun put(id: String, episode: PodcastEpisode, bytes: ByteArray) {
        val writer = openWriter(id, episode)
        try {
            writer.write(bytes, bytes.size)
        } catch (error: Throwable) {
            withContext(NonCancellable) { writer.abort() }
            throw error
        }
        // Commit gets its own try because it can fail after a successful write, for example when
        // the rename or the MediaStore update is refused.
        try {
            writer.commit()
        } catch (error: Throwable) {
            withContext(NonCancellable) { writer.abort() }
            throw error
        }
    }

    /**
     * Output is opened immediately, so every caller must end with commit or abort. Otherwise a
     * pending row or a temporary .part file is left behind.
     */
    suspend fun openWriter(
        id: String,
        episode: PodcastEpisode,
    ): PodcastAudioWriter = withContext(Dispatchers.IO) {
        val name = fileName(episode)
        // Read before writing so that commit can delete the older copy once the new location is
        // recorded.
        val previousLocation = metadata.get(locationKey(id))
        val output: OutputStream
        var uri: Uri? = null
        var file: File? = null
        var target: File? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name))
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_MUSIC}/GalneRel/")
                // IS_PENDING hides the row from other apps until commit clears it.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val created = resolver.insert(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                values,
            ) ?: throw IllegalStateException("Cannot create the podcast audio file.")
            uri = created
            try {
                output = resolver.openOutputStream(created)
                    ?: throw IllegalStateException("Cannot open the podcast audio file.")
            } catch (error: Throwable) {
                // The row was already inserted, so it is deleted here to avoid leaving an empty
                // pending entry.
                resolver.delete(created, null, null)
                throw error
            }
        } else {
            // The target name is chosen now but only checked for existence, not reserved. Two
            // writers can therefore pick the same name before either one renames onto it.
            if (!musicDirectory.isDirectory && !musicDirectory.mkdirs()) {
                throw IllegalStateException("Cannot create Music/GalneRel.")
            }
            val base = name.substringBeforeLast('.')
            val extension = name.substringAfterLast('.')
            // First free name: name, then base-2.ext, base-3.ext, ...
            target = generateSequence(1) { it + 1 }
                .map { duplicate ->
                    File(
                        musicDirectory,
                        if (duplicate == 1) name else "$base-$duplicate.$extension",
                    )
                }
                .first { !it.exists() }
            // Bytes go to a hidden temporary file in the same folder, so an unfinished download
            // never appears under the final name and the later rename stays within one directory.
            val temp = File.createTempFile(".galnerel-", ".part", musicDirectory)
            file = temp
            try {
                output = FileOutputStream(temp)
            } catch (error: Throwable) {
                temp.delete()
                throw error
            }
        }

        // closed blocks writes after commit or abort. completed makes abort do nothing once the
        // location is recorded. published records that the rename has already happened.
        object : PodcastAudioWriter {
            private var closed = false
            private var completed = false
            private var published = false

            override suspend fun write(bytes: ByteArray, count: Int) {
                withContext(Dispatchers.IO) {
                    check(!closed) { "Podcast download is closed." }
                    output.write(bytes, 0, count)
                }
            }

            /**
             * Closes the stream first, then publishes. The new location is stored before the
             * previous copy is deleted, so a failure partway through never leaves the id pointing
             * at missing audio.
             */
            override suspend fun commit() {
                withContext(Dispatchers.IO) {
                    check(!closed) { "Podcast download is closed." }
                    output.flush()
                    output.close()
                    closed = true
                    // For MediaStore, exactly one updated row must confirm that the pending flag
                    // was cleared. Otherwise check throws and the caller's abort deletes the row.
                    val location = if (uri != null) {
                        ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                            .let { pending ->
                                check(resolver.update(uri, pending, null, null) == 1) {
                                    "Cannot finish the podcast audio file."
                                }
                            }
                        uri.toString()
                    } else {
                        val temp = file!!
                        val destination = target!!
                        // renameTo returns false rather than throwing, so check turns that result
                        // into an error.
                        check(temp.renameTo(destination)) {
                            "Cannot finish the podcast audio file."
                        }
                        published = true
                        // Asks the media scanner to index the new file so it shows up in other
                        // audio apps. No completion callback is used.
                        MediaScannerConnection.scanFile(
                            context,
                            arrayOf(destination.absolutePath),
                            arrayOf(mimeType(name)),
                            null,
                        )
                        Uri.fromFile(destination).toString()
                    }
                    metadata.put(locationKey(id), location)
                    completed = true
                    // Deletion errors are ignored because the new audio is already saved and
                    // recorded.
                    if (previousLocation != null && previousLocation != location) {
                        runCatching { deleteLocation(previousLocation) }
                    }
                    // Drops any Base64 copy in the blob store now that a public file exists.
                    runCatching { metadata.remove(id) }
                }
            }

            /**
             * Safe to call more than once. After a successful commit it returns without deleting
             * anything.
             */
            override suspend fun abort() {
                withContext(Dispatchers.IO) {
                    if (completed) return@withContext
                    // Closing errors are ignored so that the partial output is still deleted.
                    if (!closed) runCatching { output.close() }.also { closed = true }
                    if (uri != null) resolver.delete(uri, null, null) else {
                        file?.delete()
                        // The temporary file was already renamed into place.
                        if (published) target?.delete()
                    }
                }
            }
        }
    }

    /**
     * Returns the recorded location if the audio is still there. Otherwise, when an episode is
     * given, it migrates a matching Base64 file from the app's files directory. If neither source
     * exists it returns null.
     */
    suspend fun location(id: String, episode: PodcastEpisode?): String? = withContext(Dispatchers.IO) {
        metadata.get(locationKey(id))?.let { location ->
            if (hasAudioAt(location)) return@withContext location
        }
        episode ?: return@withContext null
        // Move Base64 audio kept in the app's files directory into the public Music folder.
        val legacy = File(context.filesDir, "galnerel-epubs/${id.replace(':', '-')}.json")
        if (!legacy.exists()) return@withContext null
        // Migration writes a new public file, so it can throw when the user refuses the
        // permission.
        ensureWriteAccess()
        val writer = openWriter(id, episode)
        try {
            Base64InputStream(legacy.inputStream(), android.util.Base64.DEFAULT).use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    writer.write(buffer, count)
                }
            }
            writer.commit()
            // Reads back the location that commit recorded and returns it only if the audio can
            // actually be opened.
            metadata.get(locationKey(id))?.takeIf(::hasAudioAt)
        } catch (error: Throwable) {
            withContext(NonCancellable) { writer.abort() }
            throw error
        }
    }

    /**
     * Any exception, such as a SecurityException or a malformed URI, counts as missing audio.
     */
    private fun hasAudioAt(location: String): Boolean = runCatching {
        val uri = Uri.parse(location)
        when {
            // Only MediaStore content URIs are trusted. Other content authorities are treated as
            // missing.
            uri.scheme == "content" && uri.authority == MediaStore.AUTHORITY ->
                resolver.openFileDescriptor(uri, "")?.use { true } == true
            uri.scheme == "file" -> validatedPublicFile(uri)?.isFile == true
            else -> false
        }
    }.getOrDefault(false)

    /**
     * Loads the bytes from the recorded public location first. If that fails, it decodes the
     * Base64 copy in the blob store, returning null only when neither exists.
     */
    suspend fun get(id: String, episode: PodcastEpisode?): ByteArray? = withContext(Dispatchers.IO) {
        metadata.get(locationKey(id))?.let { location ->
            if (!hasAudioAt(location)) return@let null
            // A missing file or revoked access returns null instead of falling through to the
            // legacy copy.
            return@withContext try {
                val uri = Uri.parse(location)
                if (uri.scheme == "content") resolver.openInputStream(uri)?.use(InputStream::readBytes)
                else (if (uri.scheme == "file") validatedPublicFile(uri)?.takeIf(File::exists) else null)?.readBytes()
            } catch (_: FileNotFoundException) {
                null
            } catch (_: SecurityException) {
                null
            }
        }

        // Audio kept in the blob store as Base64. Return the bytes even when the
        // public Music copy cannot be written.
        val legacy = metadata.get(id) ?: return@withContext null
        // Decoding errors are not caught and propagate to the caller.
        val bytes = Base64.decode(legacy)
        // The copy to Music is attempted only on Android 10 and later, where no permission prompt
        // is needed, and its failure is ignored. On success put deletes the Base64 blob.
        if (episode != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) runCatching {
            put(id, episode, bytes)
        }
        bytes
    }

    /**
     * Deletes the public audio file and both blob store entries for the id.
     */
    suspend fun remove(id: String) {
        withContext(Dispatchers.IO) {
            metadata.get(locationKey(id))?.let(::deleteLocation)
            metadata.remove(locationKey(id))
            metadata.remove(id)
        }
    }

    /**
     * Unknown schemes are ignored, and file paths outside Music/GalneRel are never deleted.
     */
    private fun deleteLocation(location: String) {
        val uri = Uri.parse(location)
        when {
            uri.scheme == "content" && uri.authority == MediaStore.AUTHORITY ->
                resolver.delete(uri, null, null)
            uri.scheme == "file" ->
                validatedPublicFile(uri)?.delete()
        }
    }

    /**
     * The canonical parent must be exactly Music/GalneRel, so a path like Music/GalneRel/../x.mp3
     * is rejected. Subfolders are rejected as well.
     */
    private fun validatedPublicFile(uri: Uri): File? {
        val path = uri.path ?: return null
        val file = File(path)
        return file.takeIf { it.canonicalFile.parentFile == musicDirectory.canonicalFile }
    }

    /**
     * The title is cut to at most 48 code points, so a 60 code point title keeps its first 48
     * without splitting a surrogate pair. An empty result becomes Episode. The episode id makes
     * names of episodes with the same title differ.
     */
    private fun fileName(episode: PodcastEpisode): String {
        val safeTitle = episode.title
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim(*charArrayOf())
            .let { it.substring(0, it.offsetByCodePoints(0, minOf(48, it.codePointCount(0, it.length)))) }
            .trimEnd(*charArrayOf())
            .ifBlank { "Episode" }
        // Query and fragment are removed before the last dot is taken. The lowercased extension is
        // kept only if it appears in the fixed set; otherwise it is replaced by an empty string.
        val extension = episode.audioUrl
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('.', "")
            .lowercase()
            .takeIf { it in setOf("", "", "", "ogg", "wav", "") }
            .orEmpty()
        return "$safeTitle-${episode.id}.$extension"
    }

    /**
     * For example, show-7.m4a maps to audio/mp4. Any extension not listed, including none, falls
     * back to audio/mpeg.
     */
    private fun mimeType(name: String): String =
        when (name.substringAfterLast('.')) {
            "m4a", "mp4" -> "audio/mp4"
            "aac" -> "audio/aac"
            "ogg" -> "audio/ogg"
            "wav" -> "audio/wav"
            else -> "audio/mpeg"
        }

}
