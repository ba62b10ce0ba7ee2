/*
 * Hosts the app's Compose UI and handles two jobs for it: asking for runtime permissions from
 * suspending code, and accepting files that other apps hand over through view or share intents.
 * Each permission request stores its coroutine continuation in a field until the matching
 * launcher's result callback resumes it with the grant flag. Opened files are copied on an IO
 * coroutine into app storage and then passed to ExternalFileInbox as an EPUB path or an audio file
 * URI. Any failure is reported there as well.
 */
package com.cyvilio.galnerel

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import com.cyvilio.galnerel.listening.LocalAudioPermissionHost
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class MainActivity :
    ComponentActivity(),
    PublicAudioPermissionHost,
    LocalAudioPermissionHost {
    /**
     * Holds the caller suspended in requestPublicAudioPermission until the launcher result
     * arrives. It is cleared after resuming so a later result cannot resume the same continuation
     * twice.
     */
    private var audioPermissionContinuation: CancellableContinuation<Boolean>? = null
    private val audioPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted: Boolean ->
        audioPermissionContinuation?.resume(granted)
        audioPermissionContinuation = null
    }
    private var localAudioPermissionContinuation: CancellableContinuation<Boolean>? = null
    private val localAudioPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted: Boolean ->
        localAudioPermissionContinuation?.resume(granted)
        localAudioPermissionContinuation = null
    }

    /**
     * Runs on Main because the launchers and continuation fields are only touched on the main
     * thread. Returns true at once when the permission is already granted; otherwise the result
     * from the launcher decides.
     */
    override suspend fun requestLocalAudioPermission(): Boolean = withContext(Dispatchers.Main) {
        // From Android 13 on, reading audio needs the media permission; older versions need the
        // broad storage read permission.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return@withContext true
        // A second request cancels the pending one, so only the newest caller waits for the
        // launcher's single result.
        suspendCancellableCoroutine { continuation ->
            localAudioPermissionContinuation?.cancel()
            localAudioPermissionContinuation = continuation
            continuation.invokeOnCancellation {
                // The identity check stops a cancelled older request from clearing a newer
                // request's continuation.
                if (localAudioPermissionContinuation === continuation) localAudioPermissionContinuation = null
            }
            localAudioPermissionLauncher.launch(permission)
        }
    }

    /**
     * Unlike the local request, this never checks for an existing grant first; it always launches
     * the request for shared-storage write access.
     */
    override suspend fun requestPublicAudioPermission(): Boolean = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { continuation ->
            audioPermissionContinuation?.cancel()
            audioPermissionContinuation = continuation
            continuation.invokeOnCancellation {
                if (audioPermissionContinuation === continuation) audioPermissionContinuation = null
            }
            audioPermissionLauncher.launch(
                @Suppress("DEPRECATION")
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            // remember keeps one store and one billing client across recompositions, and
            // DisposableEffect closes billing when the content leaves composition.
            val sessionStore = remember { AndroidSessionStore(applicationContext) }
            val premiumBilling = remember { GooglePlayBilling(this@MainActivity) }
            DisposableEffect(premiumBilling) {
                onDispose { premiumBilling.close() }
            }
            App(
                store = sessionStore,
                defaults = productionConnection(),
                developmentUrl = localConnection(host = "10.0.2.2").apiBaseUrl,
                debugMode = false,
                billing = premiumBilling,
            )
        }
        // A recreated activity (after a rotation) keeps its intent, whose file was already taken.
        if (savedInstanceState == null) acceptOpenedFile(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later getIntent calls see this intent rather than the
        // one that launched the activity.
        setIntent(intent)
        acceptOpenedFile(intent)
    }

    private fun acceptOpenedFile(intent: Intent?) {
        // VIEW carries the file as the intent data, and SEND carries it in EXTRA_STREAM. Any other
        // action, or a missing URI, returns without doing anything.
        val uri = when (intent?.action) {
            Intent.ACTION_VIEW -> intent?.data
            Intent.ACTION_SEND -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent?.getParcelableExtra(Intent.EXTRA_STREAM)
            }
            else -> null
        } ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            val mimeType = contentResolver.getType(uri) ?: intent?.type.orEmpty()
            // Uses the provider's display name if the query succeeds and the name is not blank.
            // Otherwise it falls back to the last path segment, and then to "opened-file".
            val displayName = runCatching {
                contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) else null
                    }
            }.getOrNull()?.takeIf { it.isNotBlank() }
                ?: uri.lastPathSegment?.substringAfterLast('/') ?: "opened-file"
            // Either an .epub name or the EPUB MIME type counts as an EPUB. Anything else must
            // have an audio/ MIME type or is silently ignored.
            val isEpub = displayName.endsWith(".epub", ignoreCase = true) ||
                mimeType == "application/epub+zip"
            if (!isEpub && !mimeType.startsWith("audio/")) return@launch
            // Every character outside letters, digits, dot, underscore, space and hyphen becomes
            // an underscore, so "my:book?.epub" becomes "my_book_.epub". The result is capped at
            // 100 characters.
            val safeName = displayName.replace(Regex("[^A-Za-z0-9._ -]"), "_").take(100).ifBlank {
                if (isEpub) "book.epub" else "audio.mp3"
            }
            val folder = File(filesDir, "opened-files").apply { mkdirs() }
            // The hex hash prefix keeps same-named files from different URIs apart, and the same
            // URI always maps to the same name.
            val destination = File(folder, "${uri.toString().hashCode().toUInt().toString(16)}-$safeName")
            // Copy into a temporary file first so only a complete copy is renamed into place.
            val temporary = File(folder, destination.name + ".part")
            try {
                // If the input stream is null, the copy exits with no report; finally still
                // deletes the temporary file.
                contentResolver.openInputStream(uri)?.use { input ->
                    temporary.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            if (isEpub) {
                                // The limit is checked after each chunk, so an oversized EPUB
                                // fails while copying and its message is reported. Audio files
                                // have no size limit.
                                require(total <= 30_000_000L) {
                                    "EPUB must be smaller than 30 MB."
                                }
                            }
                            output.write(buffer, 0, read)
                        }
                    }
                } ?: return@launch
                // A failed rename is turned into an exception so that the catch block reports it.
                if (!temporary.renameTo(destination)) error("Could not save opened file.")
                if (isEpub) {
                    ExternalFileInbox.openEpub(displayName, destination.absolutePath)
                } else {
                    ExternalFileInbox.openAudio(displayName, Uri.fromFile(destination).toString())
                }
            } catch (error: Exception) {
                ExternalFileInbox.reportError(
                    error.message ?: "Could not open the selected file.",
                )
            } finally {
                // After a successful rename the temporary file no longer exists; after a failure
                // this removes the partial copy.
                temporary.delete()
            }
        }
    }
}
