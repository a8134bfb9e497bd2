// Stand-in for Android's media provider (authority "media"), which the device has and Robolectric
// fakes differently: audio rows kept in memory, with only the insert and delete that the app calls.
package providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri

class MediaProvider : ContentProvider() {
    val rows = mutableMapOf<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    /** Inserts the row and returns its uri under the uri it was given. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows[nextId] = ContentValues(values)
        return ContentUris.withAppendedId(uri, nextId++)
    }

    /** Deletes the rows whose column equals the argument, for a selection "column=?". */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        // Only column=? selections are understood.
        val column = selection!!.substringBefore("=")
        val before = rows.size
        rows.values.removeIf { it.getAsString(column) == selectionArgs!![0] }
        return before - rows.size
    }

    /**
     * Always null here, whereas Android's media provider answers queries with a cursor.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun getType(uri: Uri) = null
}
