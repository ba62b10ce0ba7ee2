/*
 * Stores imported EPUB books as strings in a key-value blob store: an index key holds the
 * LibraryBook list, and each book has entries under its id, "archive:" plus id and "progress:"
 * plus id. Import parses the bytes, then writes the Base64 archive, the parsed record and the
 * index in that order. Removal deletes the three per-book keys and rewrites the index. The last
 * imported or read book record is kept in memory, so image and cover lookups skip decoding it
 * again.
 */
package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.BookProgress
import com.cyvilio.galnerel.model.LibraryBook
import kotlin.io.encoding.Base64
import kotlinx.serialization.builtins.ListSerializer

class LocalEpubRepository(private val blobs: LocalBookBlobStore) {
    private val indexKey = "index"
    private var loaded: LocalBookData? = null

    suspend fun books(): List<LibraryBook> = blobs.get(indexKey)?.let {
        // An unreadable index is treated as an empty library rather than an error.
        runCatching { localBookJson.decodeFromString(ListSerializer(LibraryBook.serializer()), it) }.getOrDefault(emptyList())
    }.orEmpty()

    suspend fun `import`(fileName: String, bytes: ByteArray): LibraryBook {
        require(fileName.endsWith(".epub", ignoreCase = true)) { "Choose an EPUB file." }
        // Empty files are rejected, because the range starts at 1.
        require(bytes.size in 1..30_000_000) { "EPUB must be smaller than 30 MB." }
        // Id derived from the archive size and content hash, so re-importing the same file keeps its id.
        val id = "local:${bytes.size.toString(16)}-${bytes.contentHashCode().toUInt().toString(16)}"
        // Falls back to parseEpub when the platform parser returns null.
        val data = parseEpubWithPlatformLibrary(id, fileName, bytes) ?: parseEpub(id, fileName, bytes)
        val existing = books().firstOrNull { it.id == id }
        // Re-importing a book keeps its My Reading flag from the index.
        val finalData = data.copy(book = data.book.copy(bookmarked = existing?.bookmarked ?: false))
        blobs.put("archive:$id", Base64.encode(bytes))
        blobs.put(id, localBookJson.encodeToString(LocalBookData.serializer(), finalData))
        // The imported book goes to the front, and any older entry with the same id is dropped.
        blobs.put(indexKey, localBookJson.encodeToString(ListSerializer(LibraryBook.serializer()), listOf(finalData.book) + books().filterNot { it.id == id }))
        loaded = finalData
        return finalData.book
    }

    suspend fun book(id: String): LocalBookData? {
        if (loaded?.book?.id == id) return loaded
        return blobs.get(id)?.let { localBookJson.decodeFromString(LocalBookData.serializer(), it) }?.also { loaded = it }
    }

    suspend fun remove(id: String) {
        blobs.remove(id)
        blobs.remove("archive:$id")
        blobs.remove("progress:$id")
        blobs.put(indexKey, localBookJson.encodeToString(ListSerializer(LibraryBook.serializer()), books().filterNot { it.id == id }))
        if (loaded?.book?.id == id) loaded = null
    }

    suspend fun progress(id: String): BookProgress? = blobs.get("progress:$id")?.let {
        // Unreadable saved progress yields null.
        runCatching { localBookJson.decodeFromString(BookProgress.serializer(), it) }.getOrNull()
    }

    suspend fun saveProgress(id: String, progress: BookProgress) {
        blobs.put("progress:$id", localBookJson.encodeToString(BookProgress.serializer(), progress))
    }

    /**
     * The images map holds Base64 strings keyed by archive path.
     */
    suspend fun image(id: String, path: String): ByteArray? = book(id)?.images?.get(path)?.let { Base64.decode(it) }
    suspend fun cover(id: String): ByteArray? = book(id)?.coverPath?.let { image(id, it) }

    suspend fun setInMyReading(id: String, included: Boolean) {
        // Only the index entry's flag changes; the stored book record is not rewritten.
        blobs.put(indexKey, localBookJson.encodeToString(
            ListSerializer(LibraryBook.serializer()),
            books().map { if (it.id == id) it.copy(bookmarked = included) else it }
        ))
    }
}
