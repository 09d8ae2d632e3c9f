/*
 * Stores one JPEG per account in a cache folder named by a UUID built from the account string;
 * save writes there, revision reads a file Uri back, clear empties it.
 */
package com.bellelio.demo

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProfilePhotoCache(context: Context, account: String) {
    private val path = File(
        context.cacheDir,
        "profile-photos/${UUID.nameUUIDFromBytes(account.toByteArray())}",
    )

    fun revision(photo: Uri?): String? {
        // Only a file Uri naming an existing file directly in this folder yields a revision, e.g.
        // abc.jpg gives abc.
        if (photo?.scheme != ContentResolver.SCHEME_FILE) return null
        val file = File(photo.path ?: return null)
        return file.nameWithoutExtension.takeIf { file.parentFile == path && file.isFile }
    }

    // Writes through a temporary file, then keeps only the newest revision.
    suspend fun save(revision: String, bytes: ByteArray): Uri = withContext(Dispatchers.IO) {
        path.mkdirs()
        val file = File(path, "$revision.jpg")
        // Created in the same folder, so the move stays within one directory.
        val temporary = File.createTempFile("photo-", ".tmp", path)
        try {
            temporary.writeBytes(bytes)
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // Only matters if writing or moving failed; a moved file is already gone.
            temporary.delete()
        }
        path.listFiles()
            ?.filterNot { it == file }
            ?.forEach(File::delete)
        Uri.fromFile(file)
    }

    fun clear() {
        path.listFiles()?.forEach(File::delete)
        // Succeeds only once the folder is empty.
        path.delete()
    }
}
