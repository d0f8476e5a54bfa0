package uk.co.ixnefen.mediabin

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object RealPathUtil {

    /** A file:// URI gives its path; a content:// URI gives its media-store row's DATA column. */
    fun getRealPath(context: Context, uri: Uri): String {
        if (uri.scheme == "file") {
            return uri.path!!
        }
        val projection = arrayOf(MediaStore.MediaColumns.DATA)
        context.contentResolver.query(uri, projection, null, null, null)!!.use { cursor ->
            cursor.moveToFirst()
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
        }
    }
}
