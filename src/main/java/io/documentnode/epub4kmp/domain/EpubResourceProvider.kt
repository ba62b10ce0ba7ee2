/*
 * Loads one resource's bytes from the EPUB zip on demand. Each call opens the file through the
 * given Okio file system and wraps it as a seekable source for ZipFile. It then reads the entry
 * named by href and closes both via use.
 */
package io.documentnode.epub4kmp.domain

import io.documentnode.epub4kmp.util.openEpubZipHandle
import io.documentnode.epub4kmp.util.readEntryBytes
import no.synth.kmpzip.okio.asSeekableSource
import no.synth.kmpzip.zip.ZipFile
import okio.FileSystem
import okio.IOException
import okio.Path

/**
 * Reads resources from the source EPUB zip, opening it via Okio for each read.
 */
internal class EpubResourceProvider(
    private val fileSystem: FileSystem,
    private val zipPath: Path,
) : LazyResourceProvider {
    /**
     * Fails with IllegalStateException when href names no entry; nothing is cached, so repeated
     * calls reread the zip.
     */
    @Throws(IOException::class)
    override fun getResourceBytes(href: String): ByteArray =
        openEpubZipHandle(fileSystem, zipPath).use { handle ->
            ZipFile(handle.asSeekableSource()).use { zip ->
                val entry = zip.getEntry(href) ?: error("Missing entry: $href")
                zip.readEntryBytes(entry)
            }
        }
}
