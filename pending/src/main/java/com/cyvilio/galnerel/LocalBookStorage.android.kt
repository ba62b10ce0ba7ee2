package com.cyvilio.galnerel

import android.util.AtomicFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.cyvilio.galnerel.data.LocalBookBlobStore
import java.io.File
import java.io.FileNotFoundException
import java.io.OutputStreamWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberLocalBookBlobStore(): LocalBookBlobStore {
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so recomposition reuses one store.
    return remember(context) {
        object : LocalBookBlobStore {
            private val directory = File(context.filesDir, "galnerel-epubs")

            private fun file(id: String): AtomicFile {
                // Only lowercase letters, digits, colons and hyphens pass, so no id reaches
                // outside the directory; colons become hyphens, so "a:b" and "a-b" share one file.
                require(Regex("[a-z0-9:-]+").matches(id)) { "Invalid local book ID" }
                // Throws IllegalStateException if the directory is missing and cannot be made.
                check(directory.isDirectory || directory.mkdirs()) { "Cannot create local book directory" }
                return AtomicFile(File(directory, "${id.replace(':', '-')}.json"))
            }

            override suspend fun get(id: String): String? = withContext(Dispatchers.IO) {
                try {
                    file(id).openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
                } catch (_: FileNotFoundException) {
                    null
                }
            }

            override suspend fun put(id: String, value: String) {
                withContext(Dispatchers.IO) {
                    val file = file(id)
                    val stream = file.startWrite()
                    try {
                        OutputStreamWriter(stream, Charsets.UTF_8).apply {
                            write(value)
                            // Flushes buffered characters without closing the writer, since
                            // finishWrite closes the stream itself.
                            flush()
                        }
                        file.finishWrite(stream)
                    } catch (error: Throwable) {
                        // Discards the partial write, keeping any earlier file, then rethrows,
                        // cancellation included.
                        file.failWrite(stream)
                        throw error
                    }
                }
            }

            override suspend fun remove(id: String) {
                withContext(Dispatchers.IO) { file(id).delete() }
            }
        }
    }
}
