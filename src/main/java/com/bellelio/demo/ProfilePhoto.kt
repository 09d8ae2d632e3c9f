/*
 * Decodes a picked photo on the IO dispatcher, shrinks its longer side to at most 512 pixels, and
 * returns JPEG bytes at quality 88, recycling both bitmaps.
 */
package com.bellelio.demo

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ContentResolver.encodeProfilePhoto(photo: Uri): ByteArray = withContext(Dispatchers.IO) {
    val source = decodePhoto(
        this@encodeProfilePhoto,
        photo,
        512,
        true,
    ) ?: throw IOException("Couldn’t open the selected photo.")
    // Never above 1, so small photos keep their size; 2048×1024 gives 0.25, i.e. 512×256.
    val scale = minOf(1f, 512f / maxOf(source.width, source.height))
    val resized = Bitmap.createScaledBitmap(
        source,
        (source.width * scale).toInt().coerceAtLeast(1),
        (source.height * scale).toInt().coerceAtLeast(1),
        true,
    )
    try {
        ByteArrayOutputStream().use { output ->
            if (!resized.compress(Bitmap.CompressFormat.JPEG, 88, output)) {
                throw IOException("Couldn’t prepare the selected photo.")
            }
            output.toByteArray()
        }
    } finally {
        // createScaledBitmap may return source itself; this check avoids recycling it twice.
        if (resized != source) resized.recycle()
        source.recycle()
    }
}
