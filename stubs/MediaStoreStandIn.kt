// Stands in for Android's media store (the "media" provider), which Robolectric lacks: each entry
// the app inserts is kept as the file <root>/RELATIVE_PATH/DISPLAY_NAME, which the tester can read.
// The root is the system property quotevault.media, by default target/media. Only what publish uses.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStandIn : ContentProvider() {
    private val entries = mutableMapOf<Uri, File>()
    private var lastId = 0L

    override fun onCreate() = true

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val path = File(root, values!!.getAsString(MediaColumns.RELATIVE_PATH))
        val entry = ContentUris.withAppendedId(uri, ++lastId)
        entries[entry] = File(path, values.getAsString(MediaColumns.DISPLAY_NAME))
        return entry
    }

    @Synchronized
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = entries[uri] ?: throw FileNotFoundException("$uri")
        // Something else in the way of the folder fails the open, as a full or broken disk would.
        file.parentFile!!.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    // IS_PENDING only hides an entry from other apps' queries, which this stand-in does not answer,
    // so clearing it publishes any entry that exists.
    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = if (uri in entries) 1 else 0

    @Synchronized
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = entries.remove(uri)?.run { delete(); 1 } ?: 0

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null
    override fun getType(uri: Uri) = null

    companion object {
        val root = File(System.getProperty("quotevault.media", "target/media"))
    }
}
