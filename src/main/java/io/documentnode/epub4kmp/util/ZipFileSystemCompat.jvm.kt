package io.documentnode.epub4kmp.util

import java.io.IOException
import okio.FileHandle
import okio.FileSystem
import okio.Path

/** Opens an EPUB zip file handle; JVM backend reads it through the given [FileSystem]. */
@Throws(IOException::class)
fun openEpubZipHandle(fileSystem: FileSystem, zipPath: Path): FileHandle =
	fileSystem.openReadOnly(zipPath)
