// Stand-in for no.synth.kmpzip's okio adapters, which no registry here serves: hands on to okio.
package no.synth.kmpzip.okio

import java.io.InputStream
import okio.FileHandle
import okio.Source
import okio.buffer
import okio.source

fun InputStream.asSource(): Source = source()

/** A file that a ZipFile reads from; this replacement reads it whole. */
class SeekableSource internal constructor(internal val bytes: ByteArray)

fun FileHandle.asSeekableSource(): SeekableSource = SeekableSource(source().buffer().use { it.readByteArray() })
