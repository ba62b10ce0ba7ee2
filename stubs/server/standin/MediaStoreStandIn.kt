// Stand-in for the device's MediaStore, which the host (Robolectric) lacks: a ContentProvider for
// the authority "media" that keeps its rows in memory and each row's bytes in a file under the
// build's target folder (-Dstandin.media), so the app's podcast downloads and its local-audio scan
// run unchanged. Only what the app calls: insert, openFile, update (IS_PENDING), delete, getType
// and query of the audio collection or one row.
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStandIn : ContentProvider() {
    private val rows = sortedMapOf<Long, ContentValues>()
    private var nextId = 1L
    private val folder = File(System.getProperty("standin.media", "target/standin/media")).apply { mkdirs() }

    private fun file(id: Long) = File(folder, "$id")

    private fun id(uri: Uri) = uri.lastPathSegment?.toLongOrNull()?.takeIf { it in rows }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        rows[id] = ContentValues(values ?: ContentValues())
        file(id).writeBytes(ByteArray(0))
        return ContentUris.withAppendedId(uri, id)
    }

    /** A mode with "w" opens the row's file for writing; any other mode opens it for reading. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = id(uri) ?: throw FileNotFoundException("No media at $uri")
        val access = if ('w' in mode) ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_TRUNCATE else ParcelFileDescriptor.MODE_READ_ONLY
        return ParcelFileDescriptor.open(file(id), access)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val row = id(uri)?.let(rows::get) ?: return 0
        values?.let(row::putAll)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val id = id(uri) ?: return 0
        rows.remove(id)
        file(id).delete()
        return 1
    }

    override fun getType(uri: Uri): String? = id(uri)?.let(rows::get)?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    /** One row, or the audio collection without pending rows, sorted by title when asked. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? {
        val single = uri.lastPathSegment?.toLongOrNull()
        val found = when {
            single != null -> rows.filterKeys { it == single }
            uri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI -> rows.filterValues { it.getAsInteger(MediaStore.MediaColumns.IS_PENDING) != 1 }
            else -> return null
        }.entries.let { entries ->
            if (sort?.startsWith(MediaStore.MediaColumns.TITLE) == true) entries.sortedBy { it.value.getAsString(MediaStore.MediaColumns.TITLE).orEmpty().lowercase() } else entries
        }
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID)
        return MatrixCursor(columns).apply {
            found.forEach { (id, row) -> addRow(columns.map { if (it == MediaStore.MediaColumns._ID) id else row.get(it) }) }
        }
    }
}
