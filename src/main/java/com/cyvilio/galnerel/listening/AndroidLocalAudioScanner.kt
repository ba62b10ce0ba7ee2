/*
 * Builds a list of playable audio from the device media store plus audio files kept in app
 * storage. `scan` checks the audio read permission that fits the SDK level and, if it is missing,
 * asks a `LocalAudioPermissionHost` found by walking the context wrapper chain. Without
 * permission, only the stored files come back, with a message. With permission, `readLibrary` runs
 * on the IO dispatcher: it first collects playlist and genre memberships keyed by audio id, then
 * joins them into each track row.
 */
package com.cyvilio.galnerel.listening

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AndroidLocalAudioScanner(private val context: Context) : LocalAudioScanner {
    override suspend fun scan(): LocalAudioLibrary {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            // Follows `baseContext` links from the given context until one is a
            // `LocalAudioPermissionHost`; the identity check ends the chain when a wrapper's base
            // is itself, so the walk cannot loop forever.
            val host = generateSequence(context) { if (it is ContextWrapper && it.baseContext !== it) it.baseContext else null }
                .filterIsInstance<LocalAudioPermissionHost>()
                .firstOrNull()
            // Either no host or a refused request yields only the stored files, passed with two
            // false arguments and a message.
            if (host == null || !host.requestLocalAudioPermission()) {
                return LocalAudioLibrary(importedTracks(), false, false, "Allow audio access to browse music and recordings on this device.")
            }
        }
        // The resolver queries and file listing block, so they run on the IO dispatcher.
        return withContext(Dispatchers.IO) { readLibrary() }
    }

    @Suppress("DEPRECATION")
    private fun readLibrary(): LocalAudioLibrary {
        // A failure reading playlists or genres becomes an empty map, so tracks still load without
        // that data.
        val playlists = runCatching { readPlaylists() }.getOrDefault(emptyMap())
        val genres = runCatching { readGenres() }.getOrDefault(emptyMap())
        val projection = mutableListOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.DISPLAY_NAME,
        )
        // Q and later give `RELATIVE_PATH`; older versions only give the full file path in `DATA`,
        // which is cut down to its folder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) projection += MediaStore.Audio.Media.RELATIVE_PATH
        else @Suppress("DEPRECATION") projection += MediaStore.Audio.Media.DATA
        // The `GENRE` column is requested only from R; below that, genre comes only from the
        // membership map.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) projection += MediaStore.Audio.Media.GENRE
        val tracks = mutableListOf<LocalAudioTrack>()
        context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection.toTypedArray(),
            null,
            null,
            "${MediaStore.Audio.Media.TITLE} COLLATE NOCASE ASC",
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.longColumn(MediaStore.Audio.Media._ID)
                val legacyPath = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) cursor.stringColumn(MediaStore.Audio.Media.DATA) else ""
                // For example, `DATA` "/storage/emulated/0/Music/a.mp3" gives
                // "/storage/emulated/0/Music", and a path with no slash gives "".
                val path = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) legacyPath.substringBeforeLast('/', "") else cursor.stringColumn(MediaStore.Audio.Media.RELATIVE_PATH)
                // A blank title falls back to the display name without its last extension, so
                // "song.mp3" gives "song".
                val title = cursor.stringColumn(MediaStore.Audio.Media.TITLE).ifBlank { cursor.stringColumn(MediaStore.Audio.Media.DISPLAY_NAME).substringBeforeLast('.') }
                // Dropping trailing slashes groups "Music/" and "Music" together, and blank paths
                // fall under "Other folders".
                val folder = path.trimEnd('/').ifBlank { "Other folders" }
                // Artist or album equal to the media store's unknown marker becomes empty. On R
                // and later, a blank `GENRE` falls back to the membership map. Track numbers keep
                // only the last three digits, so 2005 gives 5.
                tracks += LocalAudioTrack(
                    id = id.toString(),
                    title = title.ifBlank { "Untitled audio" },
                    artist = cursor.stringColumn(MediaStore.Audio.Media.ARTIST).takeUnless { it == MediaStore.UNKNOWN_STRING }.orEmpty(),
                    album = cursor.stringColumn(MediaStore.Audio.Media.ALBUM).takeUnless { it == MediaStore.UNKNOWN_STRING }.orEmpty(),
                    genre = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) cursor.stringColumn(MediaStore.Audio.Media.GENRE).ifBlank { genres[id].orEmpty() } else genres[id].orEmpty(),
                    // The track column may carry the disc number in the thousands.
                    trackNumber = (cursor.longColumn(MediaStore.Audio.Media.TRACK) % 1000L).toInt(),
                    folder = folder,
                    location = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString(),
                    playlists = playlists[id].orEmpty(),
                )
            }
        }
        // Stored files come first, ahead of the media store rows sorted by title ignoring case.
        return LocalAudioLibrary(importedTracks() + tracks)
    }

    /**
     * A missing folder gives an empty list. The title drops everything up to the first '-' plus
     * the extension, so "12-My Song.mp3" gives "My Song", while a name with no '-' keeps its whole
     * base name.
     */
    private fun importedTracks(): List<LocalAudioTrack> =
        File(context.filesDir, "opened-files").listFiles().orEmpty()
            .filter { it.isFile && it.extension.lowercase() in setOf("mp3", "m4a", "aac", "wav", "ogg", "flac") }
            .map { file ->
                val uri = Uri.fromFile(file).toString()
                LocalAudioTrack(
                    id = "file:$uri",
                    title = file.name.substringAfter('-').substringBeforeLast('.'),
                    artist = "",
                    album = "",
                    genre = "",
                    trackNumber = 0,
                    folder = "Imported audio",
                    location = uri,
                )
            }

    /**
     * Runs one members query per playlist and maps each audio id to the name of every playlist
     * holding it; a track listed twice in one playlist gets that name twice.
     */
    private fun readPlaylists(): Map<Long, List<String>> {
        val result = mutableMapOf<Long, MutableList<String>>()
        val resolver = context.contentResolver
        resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME), null, null, null)?.use { playlistCursor ->
            val idIndex = playlistCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID)
            val nameIndex = playlistCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME)
            while (playlistCursor.moveToNext()) {
                val playlistId = playlistCursor.getLong(idIndex)
                val playlistName = playlistCursor.getString(nameIndex).orEmpty()
                resolver.query(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                    arrayOf(MediaStore.Audio.Playlists.Members.AUDIO_ID),
                    null,
                    null,
                    null,
                )?.use { members -> while (members.moveToNext()) result.getOrPut(members.getLong(0)) { mutableListOf() } += playlistName }
            }
        }
        return result
    }

    /**
     * Same walk as `readPlaylists`, but each audio id keeps only the last genre name seen when it
     * belongs to several genres.
     */
    private fun readGenres(): Map<Long, String> {
        val result = mutableMapOf<Long, String>()
        val resolver = context.contentResolver
        resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME), null, null, null)?.use { genreCursor ->
            val idIndex = genreCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID)
            val nameIndex = genreCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME)
            while (genreCursor.moveToNext()) {
                val genreId = genreCursor.getLong(idIndex)
                val genreName = genreCursor.getString(nameIndex).orEmpty()
                resolver.query(MediaStore.Audio.Genres.Members.getContentUri("external", genreId), arrayOf(MediaStore.Audio.Genres.Members.AUDIO_ID), null, null, null)?.use { members ->
                    while (members.moveToNext()) result[members.getLong(0)] = genreName
                }
            }
        }
        return result
    }
}

/**
 * An absent column gives "" here or 0L below, instead of throwing.
 */
private fun Cursor.stringColumn(name: String): String = getColumnIndex(name).takeIf { it >= 0 }?.let(this::getString).orEmpty()
private fun Cursor.longColumn(name: String): Long = getColumnIndex(name).takeIf { it >= 0 }?.let(this::getLong) ?: 0L
