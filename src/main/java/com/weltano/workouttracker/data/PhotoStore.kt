/*
 * Stores workout photos as files in one app-private folder. It creates empty files for the camera,
 * copies in picked images, writes synced bytes by photo id, and deletes only its own files. Each
 * name is a UUID or photo id plus an extension taken from the MIME type.
 */
package com.weltano.workouttracker.data

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.UUID

class PhotoStore(private val context: Context) {
    /**
     * Recomputed on each access, so mkdirs recreates the folder if it was removed.
     */
    private val directory: File
        get() = File(context.filesDir, "workout_photos").apply { mkdirs() }

    fun createCameraPhoto(): PendingPhoto {
        val file = File(directory, "${UUID.randomUUID()}.jpg")
        file.createNewFile()
        // The authority has to match a FileProvider declared with this package name and the files
        // suffix.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        return PendingPhoto(file.absolutePath, uri)
    }

    fun import(uri: Uri, mimeType: String?): Pair<String, String> {
        // When mimeType is null, the resolver's type is used, and JPEG when that is null too.
        val type = mimeType ?: context.contentResolver.getType(uri) ?: "image/jpeg"
        val extension = when (type) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
        val destination = File(directory, "${UUID.randomUUID()}.$extension")
        context.contentResolver.openInputStream(uri).use { input ->
            requireNotNull(input) { "Could not open selected photo" }
            destination.outputStream().use { output -> input.copyTo(output) }
        }
        return destination.absolutePath to type
    }

    @Throws(IOException::class)
    fun saveRemote(photoId: String, mimeType: String, bytes: ByteArray): String {
        val extension = when (mimeType) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
        val base = directory
        val destination = File(base, "$photoId.$extension")
        // Rejects ids containing separators or .. that would resolve outside the photo folder.
        if (destination.canonicalFile.parentFile != base.canonicalFile) {
            throw IOException("Invalid photo id")
        }
        // An existing file of the same size is kept, so the write is skipped.
        if (!destination.exists() || destination.length() != bytes.size.toLong()) {
            destination.writeBytes(bytes)
        }
        return destination.absolutePath
    }

    // Only files directly inside the photo directory are deleted.
    fun delete(path: String) {
        File(path).takeIf { it.parentFile == directory }?.delete()
    }
}
