// Stand-in for androidx.core.content.FileProvider (Android-only AAR, not on Maven Central): gives a content:// Uri for
// a file under the paths that the manifest's provider declares, and serves that file to whoever opens the Uri.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * The mode is ignored and the file always opens read-only, unlike AndroidX's FileProvider,
     * which honours write modes.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(context!!, uri), ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * This stub gives no MIME type; AndroidX derives one from the file's extension.
     */
    override fun getType(uri: Uri): String? = null
    /**
     * AndroidX answers queries for display name and size; this stub returns no cursor.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries
                .firstOrNull { path.startsWith(it.value.canonicalPath + File.separator) }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            val builder = Uri.Builder().scheme("content").authority(authority).appendPath(name)
            path.substring(root.canonicalPath.length + 1).split(File.separator).forEach { builder.appendPath(it) }
            return builder.build()
        }

        private fun fileFor(context: Context, uri: Uri): File {
            val root = roots(context, uri.authority!!)[uri.pathSegments.first()]
                ?: throw IllegalArgumentException("Unable to find configured root for $uri")
            return File(root, uri.pathSegments.drop(1).joinToString(File.separator))
        }

        /** The <cache-path> entries of the provider's FILE_PROVIDER_PATHS, by name. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val parser = context.resources.getXml(info.metaData.getInt("android.support.FILE_PROVIDER_PATHS"))
            val roots = mutableMapOf<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Only cache-path entries are read here; AndroidX also maps files-path,
                // external-path and the other path kinds.
                val base = when (parser.name) {
                    "cache-path" -> context.cacheDir
                    else -> continue
                }
                roots[parser.getAttributeValue(null, "name")] = File(base, parser.getAttributeValue(null, "path") ?: "")
            }
            return roots
        }
    }
}
