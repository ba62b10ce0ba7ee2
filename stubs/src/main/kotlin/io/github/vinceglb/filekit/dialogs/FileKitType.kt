// Stand-in for FileKit's dialogs (not served here for Android): the kinds of file a picker offers,
// with only the members the app calls.
package io.github.vinceglb.filekit.dialogs

sealed class FileKitType {
    /** Any file, or only files whose names end with one of [extensions]. */
    data class File(val extensions: List<String>? = null) : FileKitType()
}
