/*
 * Reads one zip entry fully into memory through a buffered Okio source, which is closed even when
 * reading throws.
 */
package io.documentnode.epub4kmp.util

import java.io.IOException
import no.synth.kmpzip.okio.asSource
import no.synth.kmpzip.zip.ZipEntry
import no.synth.kmpzip.zip.ZipFile
import okio.buffer

@Throws(IOException::class)
internal fun ZipFile.readEntryBytes(entry: ZipEntry): ByteArray {
	val source = getInputStream(entry).asSource().buffer()
	try {
		return source.readByteArray()
	}
	finally {
		source.close()
	}
}
