// Stand-in for no.synth.kmpzip's ZipFile and ZipEntry, which no registry here serves (the served
// kmp-zip-jvm lacks them): a small replacement on java.util.zip with only the members the app calls.
package no.synth.kmpzip.zip

import java.io.File
import java.io.InputStream

class ZipEntry internal constructor(internal val entry: java.util.zip.ZipEntry) {
    val name: String get() = entry.name
    /** The declared uncompressed size, or -1 when the archive does not say. */
    val size: Long get() = entry.size
    val isDirectory: Boolean get() = entry.isDirectory
}

/** Reads a ZIP archive held in memory; the bytes go to a temporary file that close() deletes. */
class ZipFile(bytes: ByteArray) : AutoCloseable {
    private val file = File.createTempFile("kmpzip", ".zip").apply { writeBytes(bytes) }
    private val zip = try {
        java.util.zip.ZipFile(file)
    } catch (error: Exception) {
        file.delete()
        throw error
    }

    constructor(source: no.synth.kmpzip.okio.SeekableSource) : this(source.bytes)

    val entries: List<ZipEntry> = zip.entries().toList().map(::ZipEntry)

    fun getEntry(name: String): ZipEntry? = entries.firstOrNull { it.name == name }

    fun getInputStream(entry: ZipEntry): InputStream = zip.getInputStream(entry.entry)

    override fun close() {
        zip.close()
        file.delete()
    }
}
