package com.cyvilio.galnerel

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Files that another app opened with this one. MainActivity copies each file and posts it here;
 * App handles the newest request once a signed-in user is on a main screen, then clears it.
 */
object ExternalFileInbox {
    /** An EPUB to import or an audio file to play, or the error that stopped the copy. */
    data class Request(
        val id: Long,
        val fileName: String,
        val location: String,
        val isEpub: Boolean,
        val error: String? = null,
    )

    private val pending = MutableStateFlow<Request?>(null)
    private var nextId = 0L

    val requests: StateFlow<Request?> = pending

    fun openEpub(fileName: String, path: String) = post(fileName, path, isEpub = true, error = null)

    fun openAudio(fileName: String, uri: String) = post(fileName, uri, isEpub = false, error = null)

    fun reportError(message: String) = post("", "", isEpub = false, error = message)

    /** Clears the request with this id; a newer request stays. */
    fun clear(id: Long) = pending.update { if (it?.id == id) null else it }

    @Synchronized
    private fun post(fileName: String, location: String, isEpub: Boolean, error: String?) {
        pending.value = Request(++nextId, fileName, location, isEpub, error)
    }
}

/** Reads an EPUB that MainActivity copied into the app's files. */
suspend fun readExternalEpub(path: String): ByteArray = withContext(Dispatchers.IO) { File(path).readBytes() }
