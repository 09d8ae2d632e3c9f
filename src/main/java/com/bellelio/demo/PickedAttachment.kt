package com.bellelio.demo

import android.content.ContentResolver
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handling of a picked attachment: resolve its MIME type and fill in the composer slot.
 * A GIF routes to [AttachmentKind.Gif]; anything else keeps the kind the user chose.
 * The MIME query runs on [Dispatchers.IO].
 */
internal suspend fun loadPickedAttachment(
    chosen: AttachmentKind,
    uri: Uri,
    resolver: ContentResolver,
    attachmentKind: MutableState<AttachmentKind?>,
    attachmentUri: MutableState<Uri?>,
    attachmentError: MutableState<Boolean>,
) {
    val mime = withContext(Dispatchers.IO) { resolver.getType(uri) }
    // A null MIME type makes the nullable equals return false, so unknown types keep the user's
    // chosen kind.
    attachmentKind.value = if (mime.equals("image/gif", ignoreCase = true)) AttachmentKind.Gif else chosen
    attachmentUri.value = uri
    // Not reached if getType throws, so an earlier error flag stays set.
    attachmentError.value = false
}
