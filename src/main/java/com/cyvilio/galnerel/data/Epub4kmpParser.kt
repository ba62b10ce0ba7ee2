/*
 * Imports an EPUB from raw bytes into LocalBookData for storage on the device. The archive is
 * checked first by streaming every zip entry, and those checks throw to the caller. Parsing runs
 * only after that check passes, and any exception during parsing turns into a null result. Parsing
 * keeps raster images as Base64 assets and turns spine HTML documents into chapters. It then
 * builds the manifest, the library summary and a cover path from those parts.
 */
package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.BookChapterRef
import com.cyvilio.galnerel.model.BookManifest
import com.cyvilio.galnerel.model.LibraryBook
import io.documentnode.epub4kmp.epub.EpubReader
import kotlin.io.encoding.Base64
import no.synth.kmpzip.zip.ZipFile
import okio.Buffer

internal fun parseEpubWithPlatformLibrary(
    id: String,
    fileName: String,
    bytes: ByteArray,
): LocalBookData? {
    // This call sits outside the try, so validation messages reach the caller, while failures
    // during parsing become null.
    validateArchiveForEpub4kmp(bytes)
    // The catch also swallows the require checks inside parseWithEpub4kmp, so a book with 501
    // chapters returns null instead of an error message.
    return try {
        parseWithEpub4kmp(id, fileName, bytes)
    } catch (_: Exception) {
        null
    }
}

private fun validateArchiveForEpub4kmp(bytes: ByteArray) {
    ZipFile(bytes).use { zip ->
        require(zip.entries.size <= 4_000) { "EPUB contains too many files." }
        val mimetype = zip.getEntry("mimetype") ?: error("This is not an EPUB file.")
        require(mimetype.size in 1L..128L) { "This is not an EPUB file." }
        // Read one byte more than allowed so an oversized mimetype is detected.
        val mimetypeBuffer = ByteArray(129)
        var mimetypeRead = 0
        zip.getInputStream(mimetype).use { stream ->
            while (mimetypeRead < 129) {
                val read = stream.read(mimetypeBuffer, mimetypeRead, 129 - mimetypeRead)
                if (read < 0) break
                // A read that returns zero with space left in the buffer would make no progress,
                // so it is rejected instead of looping.
                require(read > 0) { "Invalid EPUB archive." }
                mimetypeRead += read
            }
        }
        // The declared size can say 128 bytes while the stream yields more, and reading up to 129
        // catches that case. Trimming lets a trailing newline pass the comparison.
        require(
            mimetypeRead <= 128 &&
                mimetypeBuffer.copyOf(mimetypeRead).decodeToString().trim() == "application/epub+zip",
        ) { "This is not an EPUB file." }
        // The total counts bytes actually streamed, not declared sizes, so understated headers
        // still hit the 120,000,000-byte cap for the whole archive.
        var totalBytes = 0L
        zip.entries.forEach { entry ->
            safePath("", entry.name)
            require(entry.size <= 120_000_000L) { "EPUB is too large to unpack." }
            if (!entry.isDirectory) {
                zip.getInputStream(entry).use { stream ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        require(read > 0) { "Invalid EPUB archive." }
                        totalBytes += read
                        require(totalBytes <= 120_000_000L) { "EPUB is too large to unpack." }
                    }
                }
            }
        }
    }
}

private fun parseWithEpub4kmp(
    id: String,
    fileName: String,
    bytes: ByteArray,
): LocalBookData {
    val book = EpubReader().readEpub(Buffer().write(bytes))
    val title = book.metadata.firstTitle.ifBlank { fileName.substringBeforeLast('.') }
    val author = book.metadata.authors.joinToString(", ") { author ->
        listOf(author.firstname, author.lastname)
            .filter(String::isNotBlank)
            .joinToString(" ")
    }.takeIf(String::isNotBlank)
    val language = book.metadata.language.takeIf(String::isNotBlank)

    val assets = mutableMapOf<String, String>()
    var imageBytes = 0L
    book.resources.all.forEach { resource ->
        val href = resource.href ?: return@forEach
        // Resources for which safePath returns null are skipped.
        val normalizedHref = safePath("", href) ?: return@forEach
        // Only non-SVG images are kept. Images over 12,000,000 bytes are skipped silently, but
        // kept images must total at most 45,000,000 bytes. For example, five 10 MB images fail on
        // the fifth.
        if (resource.mediaType?.name.orEmpty().startsWith("image/") &&
            resource.mediaType?.name != "image/svg+xml"
        ) {
            val resourceBytes = resource.bytes()
            if (resourceBytes.size <= 12_000_000) {
                imageBytes += resourceBytes.size
                require(imageBytes <= 45_000_000L) {
                    "EPUB images exceed the local storage limit."
                }
                // Keys are normalized paths, and the key set is passed to each chapter parse.
                assets[normalizedHref] = Base64.encode(resourceBytes)
            }
        }
    }

    // Spine order sets the reading order. Non-HTML entries are dropped, so chapter indices count
    // only the documents that are kept.
    val chapters = book.spine.spineReferences
        .mapNotNull { it.resource }
        .filter { resource ->
            resource.mediaType?.name == "application/xhtml+xml" ||
                resource.href?.endsWith(".xhtml", ignoreCase = true) == true ||
                resource.href?.endsWith(".html", ignoreCase = true) == true
        }

    require(chapters.isNotEmpty()) { "EPUB contains no readable chapters." }
    require(chapters.size <= 500) { "EPUB contains too many chapters." }

    val parsedChapters = chapters.mapIndexed { index, resource ->
        val href = requireNotNull(resource.href)
        val safeHref = safePath("", href)
        val chapterBytes = resource.bytes()
        require(chapterBytes.size <= 4_000_000) {
            "EPUB chapter is too large: $safeHref"
        }
        // The safe href stands in for the chapter ID when the resource has none.
        parseLocalChapter(id, index, resource.id ?: safeHref, safeHref, chapterBytes, assets.keys)
    }

    val manifest = BookManifest(
        publicationId = id,
        versionId = "local",
        title = title,
        chapters = parsedChapters.mapIndexed { index, chapter ->
            BookChapterRef(chapter.chapterId, chapter.title, index)
        },
    )
    val summary = LibraryBook(
        id = id,
        title = title,
        author = author,
        description = "Imported EPUB · Stored on this device",
        language = language,
        versionId = "local",
        unlocked = true,
    )
    // The declared cover is used only if it was stored as an asset. Otherwise the first stored
    // asset, in insertion order, whose file name contains "cover" is used. The result may be null.
    val coverPath = book.coverImage?.href
        ?.let { runCatching { safePath("", it) }.getOrNull() }
        ?.takeIf(assets::containsKey)
        ?: assets.keys.firstOrNull { it.substringAfterLast('/').contains("cover", ignoreCase = true) }

    return LocalBookData(summary, manifest, parsedChapters, assets, coverPath)
}
