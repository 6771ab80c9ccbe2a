/*
 * Copies a received file into shared storage through MediaStore, using the file extension to
 * choose the images, video, audio or downloads collection. The row is inserted as pending, filled
 * from the source file, then published. On an exception the row is deleted and null is returned;
 * on success the URI and relative folder are returned.
 */
package com.miverio.filetransfer.engine

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream

object MediaStoreHelper {

    private val imageExts = setOf("jpg","jpeg","png","webp","heic","gif","bmp")
    private val videoExts = setOf("mp4","mkv","mov","avi","webm","3gp")
    private val audioExts = setOf("mp3","wav","flac","aac","ogg","m4a")

    fun saveToMediaStore(contentResolver: ContentResolver, sourceFile: File, fileName: String): Pair<Uri, String>? {
        // The extension is the lowercased text after the last dot. "clip.MP4" gives "mp4",
        // video/mp4 and Movies/MIVERIO, while a name with no dot gives an empty extension,
        // application/octet-stream and Downloads.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        val mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(ext) ?: "application/octet-stream"

        // The extension alone picks the collection. Each file goes into a MIVERIO folder under
        // the matching standard directory.
        val (collection, relativePath) = when {
            ext in imageExts -> Pair(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES + "/MIVERIO")
            ext in videoExts -> Pair(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES + "/MIVERIO")
            ext in audioExts -> Pair(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MUSIC + "/MIVERIO")
            else             -> Pair(MediaStore.Downloads.EXTERNAL_CONTENT_URI,   Environment.DIRECTORY_DOWNLOADS + "/MIVERIO")
        }

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            // IS_PENDING set to 1 keeps the item hidden from other apps while its bytes are
            // written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        val uri = contentResolver.insert(collection, values) ?: return null
        try {
            contentResolver.openOutputStream(uri)?.use { out ->
                FileInputStream(sourceFile).use { it.copyTo(out, 256 * 1024) }
            } ?: return null
            // Clearing the values first means the update changes only IS_PENDING, which publishes
            // the finished item.
            values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            contentResolver.update(uri, values, null, null)
            return Pair(uri, relativePath)
        } catch (e: Exception) {
            runCatching { contentResolver.delete(uri, null, null) }
            return null
        }
    }
}
